// Stand-in for the Outbrain SDK's recommendation under its obfuscated name a.f (bundled as com.outbrain.OBSDK; no
// registry serves it): a() paid, b() thumbnail (a() = url), c() content, d() source, e() show disclosure,
// f() disclosure (a() = click url, b() = icon url).
package com.outbrain.OBSDK.a;

public class f {
    public static class Thumbnail {
        String url;

        public String a() {
            return url;
        }
    }

    public static class Disclosure {
        String clickUrl;
        String iconUrl;

        public String a() {
            return clickUrl;
        }

        public String b() {
            return iconUrl;
        }
    }

    public String url;
    boolean paid;
    Thumbnail thumbnail = new Thumbnail();
    String content;
    String source;
    boolean showDisclosure;
    Disclosure disclosure = new Disclosure();

    public boolean a() {
        return paid;
    }

    public Thumbnail b() {
        return thumbnail;
    }

    public String c() {
        return content;
    }

    public String d() {
        return source;
    }

    public boolean e() {
        return showDisclosure;
    }

    public Disclosure f() {
        return disclosure;
    }
}
