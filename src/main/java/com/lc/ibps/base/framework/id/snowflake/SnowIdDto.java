/*
 * Holds one registration of a worker/datacenter id pair for an ip and port, with the time it
 * registered. Instances are ordered by timestamp alone but are equal by ip, port, datacenter id
 * and worker id, so the two notions differ. Two registrations made at the same instant compare as
 * 0 yet may be unequal. The same node registered again later is equal but does not compare as 0.
 */
package com.lc.ibps.base.framework.id.snowflake;

import java.io.Serializable;
import java.util.Objects;

/**
 * 计算出的WorkId和DataId
 */
public class SnowIdDto implements Serializable,Comparable<SnowIdDto> {
    private static final long serialVersionUID = -928210771748682403L;
    /**
     * 某台机器的某个端口向Register注册的时间
     */
    private Long timestamp;

    private Integer dataCenterId;

    private Integer workerId;

    private String ip;
    private Integer port;

    /**
     * Defaults to "/health"; equality and hashing ignore it.
     */
    private String healthUri = "/health";
    public SnowIdDto() {
    }
    public SnowIdDto(Long timestamp, Integer dataCenterId, Integer workerId) {
        this.timestamp = timestamp;
        this.dataCenterId = dataCenterId;
        this.workerId = workerId;
    }

    public SnowIdDto(Long timestamp, Integer dataCenterId, Integer workerId, String ip, Integer port) {
        this(timestamp, dataCenterId, workerId);
        this.ip = ip;
        this.port = port;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(Integer dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public Integer getWorkerId() {
        return workerId;
    }

    public void setWorkerId(Integer workerId) {
        this.workerId = workerId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
 

    public String getHealthUri() {
        return healthUri;
    }

    public void setHealthUri(String healthUri) {
        this.healthUri = healthUri;
    }

    @Override
    public int compareTo(SnowIdDto o) {
         // Both timestamps must be non-null, as unboxing a null throws. Example: 100 versus 250
         // gives -150, so the result is -1 and the earlier registration sorts first.
         long ex =  this.timestamp - o.getTimestamp();
         return Long.signum(ex);
    }

    @Override
    public boolean equals(Object obj) {
        // Also rejects null, since instanceof is false for null.
        if(!(obj instanceof SnowIdDto)){
            return false;
        }
        SnowIdDto newDto = (SnowIdDto) obj;
        if((Objects.equals(this.getIp(), newDto.getIp()))
                &&(Objects.equals(this.getPort(), newDto.getPort()))
                &&(Objects.equals(this.getDataCenterId(), newDto.getDataCenterId()))
                &&(Objects.equals(this.getWorkerId(), newDto.getWorkerId()))){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances hash alike.
        return Objects.hash(ip, port, dataCenterId, workerId);
    }
}
