package ja.burhanrashid52.photoeditor;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int photo_src = 2130969626;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_remove = 2131231535;
        public static int rounded_border_tv = 2131231853;
    }

    public static final class id {
        private id() {
        }

        public static int frmBorder = 2131362057;
        public static int imgPhotoEditorClose = 2131362094;
        public static int imgPhotoEditorImage = 2131362095;
        public static int tvPhotoEditorText = 2131362433;
    }

    public static final class layout {
        private layout() {
        }

        public static int view_photo_editor_image = 2131558545;
        public static int view_photo_editor_text = 2131558546;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] PhotoEditorView = {2130969626};
        public static int PhotoEditorView_photo_src = 0;
    }
}
