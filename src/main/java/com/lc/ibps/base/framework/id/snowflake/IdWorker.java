/*
 * Generates 64-bit IDs that increase over time, formed by packing the milliseconds since a fixed
 * epoch, a datacenter ID, a worker ID and a sequence number. nextId is synchronized so that
 * sequence and lastTimestamp advance together under concurrent callers. When the clock goes
 * backwards, the method throws instead of risking duplicate IDs.
 */
package com.lc.ibps.base.framework.id.snowflake;

/**
 * 雪花算法ID生成：41位毫秒时间差、5位数据中心、5位机器、12位序列。
 */
public class IdWorker {

    /**
     * 起始时间 2020-01-01 00:00:00 UTC
     */
    private static final long EPOCH = 1577836800000L;
    private static final long WORKER_ID_BITS = 5L;
    private static final long DATACENTER_ID_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * ~(-1L << 5) sets the low 5 bits, giving 31; MAX_DATACENTER_ID is also 31, and SEQUENCE_MASK
     * is 4095.
     */
    private static final long MAX_WORKER_ID = ~(-1L << WORKER_ID_BITS);
    private static final long MAX_DATACENTER_ID = ~(-1L << DATACENTER_ID_BITS);
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);
    /**
     * The worker ID sits above the 12 sequence bits, the datacenter ID above those at bit 17, and
     * the timestamp from bit 22.
     */
    private static final long WORKER_ID_SHIFT = SEQUENCE_BITS;
    private static final long DATACENTER_ID_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS;
    private static final long TIMESTAMP_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS + DATACENTER_ID_BITS;

    private final long workerId;
    private final long datacenterId;
    private long sequence = 0L;
    /**
     * Starting at -1 makes the first call always take the new-millisecond branch, which resets the
     * sequence.
     */
    private long lastTimestamp = -1L;

    public IdWorker(long workerId, long datacenterId) {
        // Both IDs must fit in 5 bits, so the accepted range is 0 to 31, and anything outside it
        // is rejected.
        if (workerId > MAX_WORKER_ID || workerId < 0) {
            throw new IllegalArgumentException(String.format("worker Id can't be greater than %d or less than 0", MAX_WORKER_ID));
        }
        if (datacenterId > MAX_DATACENTER_ID || datacenterId < 0) {
            throw new IllegalArgumentException(String.format("datacenter Id can't be greater than %d or less than 0", MAX_DATACENTER_ID));
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long timestamp = timeGen();
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException(String.format("Clock moved backwards. Refusing to generate id for %d milliseconds", lastTimestamp - timestamp));
        }
        if (lastTimestamp == timestamp) {
            // The mask wraps 4095 + 1 to 0, which means that a 4097th ID in one millisecond must
            // wait for the next millisecond.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // Waiting for a later millisecond keeps IDs unique after all 4096 sequence values
                // have been used.
                timestamp = tilNextMillis(lastTimestamp);
            }
        } else {
            // A new millisecond restarts the sequence at 0.
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // For example, 1 ms after the epoch with datacenter 1, worker 2 and sequence 3:
        // (1<<22)|(1<<17)|(2<<12)|3 = 4333571.
        return ((timestamp - EPOCH) << TIMESTAMP_SHIFT) | (datacenterId << DATACENTER_ID_SHIFT) | (workerId << WORKER_ID_SHIFT) | sequence;
    }

    public long getWorkerId() {
        return workerId;
    }

    public long getDatacenterId() {
        return datacenterId;
    }

    private long tilNextMillis(long lastTimestamp) {
        long timestamp = timeGen();
        // Busy-waits on the clock until it passes the last used millisecond.
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    /**
     * Protected so that a subclass can supply a different clock.
     */
    protected long timeGen() {
        return System.currentTimeMillis();
    }
}
