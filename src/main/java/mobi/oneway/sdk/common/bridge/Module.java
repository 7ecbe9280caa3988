package mobi.oneway.sdk.common.bridge;

/**
 * 发送给 Web 应用的事件所属的模块
 */
public enum Module {
    UNIT, BROADCAST, RESOLVE, HTTP, BUFFER, PLAYER
}
