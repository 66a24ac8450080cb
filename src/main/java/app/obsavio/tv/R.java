package app.obsavio.tv;

public final class R {
    private R(){}
    public static final class drawable{
        public static int ic_launcher=2131034199;
        public static int tv_banner=2131034213;
        private drawable(){}
    }
    public static final class style{
        public static int AppTheme=2131492864;
        private style(){}
    }
}
