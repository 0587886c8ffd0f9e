/*
 * Gives each running service instance, identified by IP and server.port, its own slot in a map
 * shared per application name. The slot is mapped to the datacenter and worker IDs that IdWorker
 * needs. The calculation method first reuses a slot already recorded for this address, then tries
 * to claim the lowest free slot, and when all slots are taken it takes over the entry that sorts
 * lowest. autoReviewSnowIdDto can be called only after a slot has been claimed, and it starts a
 * daemon task that keeps refreshing the claimed entry's timestamp.
 */
package com.lc.ibps.base.framework.id.snowflake;

import com.lc.ibps.base.core.util.AppUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * 通过Redisson的Map为服务的ip和端口分配数据中心ID和机器ID(0-1023号位，位号/32为数据中心ID，位号%32为机器ID)。
 */
public class SnowWorkerCalculator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnowWorkerCalculator.class);

    /**
     * 1024 slots equal 32 datacenters times 32 workers, which matches IdWorker's 5-bit limits for
     * each ID.
     */
    private static final int MAX_SLOT = 1024;
    private static final int WORKER_SIZE = 32;
    /**
     * 续期间隔(秒)
     */
    private static final long REVIEW_PERIOD_SECONDS = 5L;

    /**
     * Remembered so that the refresh task can update the same map and slot that the calculation
     * claimed.
     */
    private static volatile Map<Integer, SnowIdDto> claimedMap;
    private static volatile Integer claimedSlot;
    /**
     * Non-null once the refresh task has started, which stops a second scheduler from being
     * created.
     */
    private static volatile ScheduledExecutorService reviewer;

    public static SnowIdDto calculateDataIdAndWorkId1_2(SnowRedissonManager snowRedissonManager, String appName) {
        Map<Integer, SnowIdDto> map = snowRedissonManager.getMap(appName);
        String ip = localIp();
        // Falls back to 8080 when server.port is unset, and a non-numeric value makes
        // Integer.valueOf throw.
        Integer port = Integer.valueOf(AppUtil.getProperty("server.port", "8080"));

        Integer slot = null;
        // 同一ip和端口已占用的位号
        for (Map.Entry<Integer, SnowIdDto> entry : map.entrySet()) {
            SnowIdDto dto = entry.getValue();
            // A restart on the same IP and port finds its old entry, so it keeps the same IDs.
            if (ip.equals(dto.getIp()) && port.equals(dto.getPort())) {
                slot = entry.getKey();
                break;
            }
        }
        SnowIdDto snowIdDto = null;
        if (slot != null) {
            snowIdDto = createSnowIdDto(slot, ip, port);
            // Rewriting the entry refreshes its timestamp.
            map.put(slot, snowIdDto);
        } else {
            // 最小的空闲位号
            for (int i = 0; i < MAX_SLOT && slot == null; i++) {
                SnowIdDto dto = createSnowIdDto(i, ip, port);
                // putIfAbsent returns null only when slot i was empty and has now been taken, so
                // the loop stops at the first such slot, for example slot 0 on an empty map.
                if (map.putIfAbsent(i, dto) == null) {
                    slot = i;
                    snowIdDto = dto;
                }
            }
        }
        if (slot == null) {
            // 全部占用时取时间最早的位号
            slot = Collections.min(map.entrySet(), Map.Entry.comparingByValue()).getKey();
            snowIdDto = createSnowIdDto(slot, ip, port);
            map.put(slot, snowIdDto);
        }
        // Saving the map and slot is what later enables autoReviewSnowIdDto.
        claimedMap = map;
        claimedSlot = slot;
        LOGGER.info("Snowflake slot {} claimed for {}:{} of {}.", slot, ip, port, appName);
        return snowIdDto;
    }

    /**
     * 定时刷新已占用位号的时间，未占用时不处理
     */
    public static synchronized void autoReviewSnowIdDto() {
        // Does nothing before a slot is claimed, and schedules the refresh task only once however
        // often it is called.
        if (claimedSlot == null || reviewer != null) {
            return;
        }
        reviewer = Executors.newSingleThreadScheduledExecutor(daemonThreadFactory());
        // Runs every 5 seconds after a first delay of 5 seconds, rewriting the entry with the
        // current time.
        reviewer.scheduleAtFixedRate(() -> {
            try {
                SnowIdDto dto = claimedMap.get(claimedSlot);
                if (dto != null) {
                    dto.setTimestamp(System.currentTimeMillis());
                    claimedMap.put(claimedSlot, dto);
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Review snowflake slot {} failed: {}", claimedSlot, e.getMessage());
            }
        }, REVIEW_PERIOD_SECONDS, REVIEW_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    private static CustomizableThreadFactory daemonThreadFactory() {
        CustomizableThreadFactory threadFactory = new CustomizableThreadFactory("snow-worker-review-");
        // Daemon threads stop this scheduler from keeping the JVM alive at shutdown.
        threadFactory.setDaemon(true);
        return threadFactory;
    }

    private static SnowIdDto createSnowIdDto(int slot, String ip, Integer port) {
        // For example, slot 37 gives datacenter 37 / 32 = 1 and worker 37 % 32 = 5.
        return new SnowIdDto(System.currentTimeMillis(), slot / WORKER_SIZE, slot % WORKER_SIZE, ip, port);
    }

    /**
     * Prefers the address of the resolved host name, and otherwise takes the first non-loopback
     * IPv4 address from the interfaces sorted by index.
     */
    private static String localIp() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            if (!localHost.isLoopbackAddress()) {
                return localHost.getHostAddress();
            }
        } catch (UnknownHostException e) {
            // 主机名不能解析，取网卡的地址
        }
        // 回环地址各主机相同，会占用同一位号，故取序号最小的网卡的IPv4地址
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            networkInterfaces.sort(Comparator.comparingInt(NetworkInterface::getIndex));
            for (NetworkInterface networkInterface : networkInterfaces) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // 读不到网卡，只能用回环地址
        }
        // Reached when no usable address is found, which means such hosts share one key, so a
        // single slot is used for each port.
        return "127.0.0.1";
    }
}
