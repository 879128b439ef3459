/*
 * Holds the constants for each kind of resource file: an extension, a regular expression matching
 * file names with that extension, a schema name and an XSD file name. Graphics and ini files have
 * only the first two. The static block collects the extensions of eight of the kinds with schemas
 * into XML_FILE_EXTENSIONS; update is the one it leaves out.
 */
package pl.eldalio.jtc.server;

import java.util.HashSet;

public class Consts {
    public static final String   FORMS_FILE_EXT            = "fmx";
    /**
     * Each mask concatenates to a regex of the form .+\.fmx, meaning one or more characters, a
     * literal dot, then the extension. With String.matches, Main.fmx matches. .fmx fails because
     * .+ must consume the only dot, which leaves none for \. to match. Main.FMX fails because
     * matching is case sensitive.
     */
    public static final String   FORMS_FILE_MASK           = ".+\\" + "." + FORMS_FILE_EXT;
    public static final String   FORMS_SCHEMA_NAME         = "form";
    public static final String   FORMS_SCHEMA_FILE         = "Form.xsd";
    
    public static final String   DATASETS_FILE_EXT         = "dsx";
    public static final String   DATASETS_FILE_MASK        = ".+\\" + "." + DATASETS_FILE_EXT;
    public static final String   DATASETS_SCHEMA_NAME      = "dataset";
    public static final String   DATASETS_SCHEMA_FILE      = "Dataset.xsd";
    
    public static final String   MODELS_FILE_EXT           = "mdx";
    public static final String   MODELS_FILE_MASK          = ".+\\" + "." + MODELS_FILE_EXT;
    public static final String   MODELS_SCHEMA_NAME        = "model";
    public static final String   MODELS_SCHEMA_FILE        = "Model.xsd";
    
    public static final String   DOMAINS_FILE_EXT           = "dmx";
    public static final String   DOMAINS_FILE_MASK          = ".+\\" + "." + DOMAINS_FILE_EXT;
    public static final String   DOMAINS_SCHEMA_NAME        = "domains";
    public static final String   DOMAINS_SCHEMA_FILE        = "Domains.xsd";
    
    public static final String   SEQUENCES_FILE_EXT        = "sqx";
    public static final String   SEQUENCES_FILE_MASK       = ".+\\" + "." + SEQUENCES_FILE_EXT;
    public static final String   SEQUENCES_SCHEMA_NAME     = "sequences";
    public static final String   SEQUENCES_SCHEMA_FILE     = "Sequences.xsd";

    public static final String   REPORTS_FILE_EXT          = "rpx";
    public static final String   REPORTS_FILE_MASK         = ".+\\" + "." + REPORTS_FILE_EXT;
    public static final String   REPORTS_SCHEMA_NAME       = "report";
    public static final String   REPORTS_SCHEMA_FILE       = "Report.xsd";

    public static final String   ICONS_FILE_EXT            = "icx";
    public static final String   ICONS_FILE_MASK           = ".+\\" + "." + ICONS_FILE_EXT;
    public static final String   ICONS_SCHEMA_NAME         = "icons";
    public static final String   ICONS_SCHEMA_FILE         = "Icons.xsd";
    
    public static final String   CLASSES_FILE_EXT          = "clx";
    public static final String   CLASSES_FILE_MASK         = ".+\\" + "." + CLASSES_FILE_EXT;
    public static final String   CLASSES_SCHEMA_NAME       = "classes";
    public static final String   CLASSES_SCHEMA_FILE       = "Classes.xsd";

    /**
     * Graphics and ini files get no schema constants, and the static block does not add their
     * extensions to XML_FILE_EXTENSIONS.
     */
    public static final String   GRAPHICS_FILE_EXT         = "png";
    public static final String   GRAPHICS_FILE_MASK        = ".+\\" + "." + GRAPHICS_FILE_EXT;

    public static final String   INI_FILE_EXT              = "ini";
    public static final String   INI_FILE_MASK             = ".+\\" + "." + INI_FILE_EXT;
    
    /**
     * Update files have schema constants, but their extension is not added to XML_FILE_EXTENSIONS,
     * so contains(UPDATE_FILE_EXT) returns false.
     */
    public static final String   UPDATE_FILE_EXT           = "upx";
    public static final String   UPDATE_FILE_MASK          = ".+\\" + "." + UPDATE_FILE_EXT;
    public static final String   UPDATE_SCHEMA_NAME        = "update";
    public static final String   UPDATE_SCHEMA_FILE        = "Update.xsd";
    
    /**
     * Filled once by the static block when the class is initialised. It holds bare extensions with
     * no dot, so contains("dsx") is true and contains(".dsx") is false.
     */
    public static final HashSet<String> XML_FILE_EXTENSIONS     =   new HashSet<String>();
    
    static {
        XML_FILE_EXTENSIONS.add(FORMS_FILE_EXT);
        XML_FILE_EXTENSIONS.add(DATASETS_FILE_EXT);
        XML_FILE_EXTENSIONS.add(MODELS_FILE_EXT);
        XML_FILE_EXTENSIONS.add(DOMAINS_FILE_EXT);
        XML_FILE_EXTENSIONS.add(SEQUENCES_FILE_EXT);
        XML_FILE_EXTENSIONS.add(REPORTS_FILE_EXT);
        XML_FILE_EXTENSIONS.add(ICONS_FILE_EXT);
        XML_FILE_EXTENSIONS.add(CLASSES_FILE_EXT);
    }

}
