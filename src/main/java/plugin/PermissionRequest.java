/*
 * Callback told through complete whether a requested permission was granted.
 */
package plugin;

public interface PermissionRequest {
    void complete(boolean granted);
}
