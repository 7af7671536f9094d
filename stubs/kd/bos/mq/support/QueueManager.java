// Stand-in for the platform: names of message queues on the broker.
package kd.bos.mq.support;

public class QueueManager {
    /** A queue of a region is declared on the broker as region.queueName. */
    public static String getRealQueueName(String region, String queueName) {
        return region + "." + queueName;
    }
}
