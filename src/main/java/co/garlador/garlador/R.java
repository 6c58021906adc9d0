package co.garlador.garlador;

public final class R {
    // Ids
    public static final class id {
        public static final int none = 0x7f05001f;
        public static final int normal = 0x7f050020;
        public static final int bottom = 0x7f050004;
        public static final int top = 0x7f05002d;
        public static final int time = 0x7f05002b;
    }

    // Strings
    public static final class string {
        public static final int garlador_file_provider = 0x7f080032;
        public static final int garlador_host = 0x7f080033;
    }

    // Styles
    public static final class style {
        public static final int Theme_Transparent = 0x7f090016;
    }

    public static final class xml {
        public static final int garlador_paths = 0x7f0b0000;
    }
}
