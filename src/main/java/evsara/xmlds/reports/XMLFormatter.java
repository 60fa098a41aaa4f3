/*
 * Builds one XML string from an array of ReportResult objects: a REPORT root holding one
 * REPORT:EVENT per result, in array order. Each field becomes its own child element with its text
 * escaped by escapeXml. The dynamic message is either embedded raw or wrapped in a STRING_MSG
 * element.
 */
package evsara.xmlds.reports;

public class XMLFormatter implements Formatter {

    /**
     * Formats ReportResults in XML format.
     *
     * @param repRes Array of ReportResult object.
     * @return XML formatted ReportResults
     */
    @Override
    public Object format(ReportResult[] repRes) {

        String xml = "<REPORT>\n";

        // An empty array yields only the opening and closing REPORT tags.
        for (int i = 0; i < repRes.length; i++) {
            xml += "<REPORT:EVENT>\n<EVENTID>\n" + escapeXml(repRes[i].getEventId())
                    + "\n</EVENTID>\n<CONTEXTID>\n" + escapeXml(repRes[i].getContextId())
                    + "\n</CONTEXTID>\n<COMPONENTID>\n"
                    + escapeXml(repRes[i].getComponentId())
                    + "\n</COMPONENTID>\n<HOSTNAME>\n"
                    + escapeXml(repRes[i].getHostName()) + "\n</HOSTNAME>\n<TIME>\n"
                    + escapeXml(repRes[i].getTime()) + "\n</TIME>\n<USERID>\n"
                    + escapeXml(repRes[i].getUserId())
                    + "\n</USERID>\n<EVENT_CONTEXT_MSG>\n"
                    + escapeXml(repRes[i].getEventContextMsg())
                    + "\n</EVENT_CONTEXT_MSG>\n<STATIC_EVENT_MSG>\n"
                    + escapeXml(repRes[i].getStaticEventMsg())
                    + "\n</STATIC_EVENT_MSG>\n<DYNAMIC_MSG>\n";
            // startsWith with offset 1 ignores the first character, so "<OBJECT_MSG>..." or
            // "xOBJECT_MSG" is copied raw, while an empty or shorter string gets wrapped. A null
            // message throws NullPointerException here.
            String app_msg = repRes[i].getDynamicMsg();
            // Messages already wrapped in an OBJECT_MSG element are embedded as is
            if (app_msg.startsWith("OBJECT_MSG", 1)) {
                xml += app_msg;
            } else {
                xml += "<STRING_MSG>\n" + escapeXml(app_msg) + "\n</STRING_MSG>";
            }
            xml += "\n</DYNAMIC_MSG>\n</REPORT:EVENT>\n";
        }

        xml += "</REPORT>\n";
        return xml;
    }

    /**
     * String.valueOf turns null into the text "null", and each of the five XML special characters
     * becomes its entity, so "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeXml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
