/*
 * Serializable holder with public fields for a reply: a status code, a message, and a data part
 * with a session id and a list of image records. Each record pairs a source text with a target
 * text and places them in a box given by x, y, width and height.
 */
package com.talrolio.master.Enity;

import java.io.Serializable;
import java.util.List;

public class AiData implements Serializable {
    public int ret = 0;
    public String msg = "";
    public dataItem data;

    public static class dataItem implements Serializable {
        public String session_id = "";
        public List<image_records> image_records = null;
    }

    public static class image_records implements Serializable {
        public int ret = 0;
        public String source_text = "";
        public String target_text = "";
        public int x = 0;
        public int y = 0;
        public int width = 0;
        public int height = 0;
    }
}
