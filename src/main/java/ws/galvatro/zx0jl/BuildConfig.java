package ws.galvatro.zx0jl;

public final class BuildConfig {
     public static final boolean DEBUG = true ;
}
