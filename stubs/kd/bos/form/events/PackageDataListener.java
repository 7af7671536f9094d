// Stand-in for the platform: hears the formatting of list cells.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
