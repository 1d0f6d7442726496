/*
 * Holds one shared FreeMarker Configuration. initialize points its template loader at a class-path
 * directory relative to this class, and must run before write can find any template. write adds
 * site-wide values to the caller's map, overwriting any entries with the same keys, and then
 * renders the named template into the writer. Calls to write are synchronized, so renders happen
 * one at a time.
 */
package com.blogspot.welritec.nripper.servlet;

import com.blogspot.welritec.nripper.Main;

import freemarker.cache.ClassTemplateLoader;
import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class Template {
    /**
     * Shared by every render. The private constructor leaves only the static methods.
     */
    private static Configuration config = new Configuration();

    private Template() {
    }

    public static void initialize(String path) {
        config.setTemplateLoader(new ClassTemplateLoader(Template.class, path));
    }

    @SuppressWarnings("unchecked")
    public static synchronized void write(String templateName,
            HttpServletRequest request, Map map, Writer writer)
            throws IOException, TemplateException {
        // Config values fall back to "localhost" for hosts, 0 for thumbOn, and null for ports that
        // are not set.
        map.put("match", new MatchMethod());
        map.put("host", Main.getConfig().getFirstOr("host", "localhost"));
        map.put("port", Main.getConfig().getFirstOr("port", null));
        map.put("thumbOn", Main.getConfig().getFirstOr("thumb-on", 0L));
        map.put("thumbPort", Main.getConfig().getFirstOr("thumb-port", null));
        map.put("thumbHost", Main.getConfig().getFirstOr("thumb-host", "localhost"));

        freemarker.template.Template temp = config.getTemplate(templateName);
        Environment env = temp.createProcessingEnvironment(map, writer);
        // UTF-8 output matches the charset that the calling pages put in their content type.
        env.setOutputEncoding("utf-8");
        env.process();
    }
}
