package belteren.torsalor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
