package host.server;

/**
 * Compact XML, with no whitespace between tags.
 */
class Xml {
    private final StringBuilder out = new StringBuilder();

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    Xml open(String name) {
        out.append('<').append(name).append('>');
        return this;
    }

    Xml close(String name) {
        out.append("</").append(name).append('>');
        return this;
    }

    Xml el(String name, Object value) {
        return open(name).text(String.valueOf(value)).close(name);
    }

    Xml text(String s) {
        out.append(escape(s));
        return this;
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
