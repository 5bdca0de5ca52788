package util;

/**
 * Log tags: the simple name of the object's class, or of the class itself.
 */
public final class LogTags {

    private LogTags() {
    }

    public static String of(Object object) {
        Class<?> type = object instanceof Class ? (Class<?>) object : object.getClass();
        String name = type.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
