package app.ads.core.store.entity;

/**
 * One row of install_info: a downloaded APK waiting for its install.
 */
public class DownloadRecord {
    public String taskUuid;
    public String pkgname;
    public long createTime;
    public String reqId;
    public String slotType;
    public String slotId;
    public String createId;
    public String endcardId;
}
