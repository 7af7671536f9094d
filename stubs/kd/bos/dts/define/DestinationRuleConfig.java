// Stand-in for the platform: one data sync config (a T_DTS_DATASYNCCONFIG row).
package kd.bos.dts.define;

public class DestinationRuleConfig {
    public final String entityNumber;
    public final String businessType;
    public final String destinationType;
    public final String region;
    public final boolean enable;
    public final String timingSequence;
    public final String mappingRule;

    public DestinationRuleConfig(String entityNumber, String businessType, String destinationType, String region,
                                 boolean enable, String timingSequence, String mappingRule) {
        this.entityNumber = entityNumber;
        this.businessType = businessType;
        this.destinationType = destinationType;
        this.region = region;
        this.enable = enable;
        this.timingSequence = timingSequence;
        this.mappingRule = mappingRule;
    }
}
