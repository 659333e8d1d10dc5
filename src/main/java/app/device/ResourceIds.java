package app.device;

public abstract class ResourceIds {
    // 앱 리소스 ID 값
    public static int resourceId;

    static {
        // Assigned once at class load; the field is public and not final.
        resourceId = 2131820650;
    }
}
