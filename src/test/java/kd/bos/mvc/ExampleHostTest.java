package kd.bos.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Objects;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormView;

/** The example host opens every form of the project that has a plug-in; gated forms are refused at the licence gate and open behind it. */
class ExampleHostTest {
    /** Forms opened only by another form, with the parameters their plug-ins need; their job tests open them that way. */
    private static final Set<String> OPENED_BY_OTHERS = Set.of("bos_cbs_shard_indexmap", "bos_cbs_shard_runtime", "bos_cbs_shard_cluster");

    @Test
    void opensEveryProjectForm() {
        int opened = 0;
        int gated = 0;
        for (File f : Objects.requireNonNull(new File("src/main/resources/metadata").listFiles())) {
            String id = f.getName().replace(".json", "");
            var meta = EntityMetadataCache.getDataEntityType(id).getMeta();
            if (OPENED_BY_OTHERS.contains(id) || !meta.containsKey("plugins") && !meta.containsKey("listPlugins")) {
                continue;
            }
            FormView view = ExampleHost.open(ExampleHost.parameter(id));
            if (view.isClosed()) {
                assertTrue(view.getClientProxy().args("showMessage").get(0).toString().contains("CBS_ARCHIVE"), id);
                view = ExampleHost.openBehindGate(ExampleHost.parameter(id));
                gated++;
            }
            assertFalse(view.isClosed(), id);
            assertTrue(ExampleHost.print(view).startsWith("== " + id), id);
            opened++;
        }
        assertEquals(20, opened);
        assertEquals(6, gated);
    }
}
