/*
 * Names the tags and attributes of a cartoon file. The parser and the classes built from it share
 * these constants, so reading code and file text agree on one spelling. Tag names are matched with
 * String.equals, so case matters.
 */
package torsalor.cartoon;

/**
 * The tag and attribute names of a cartoon file.
 */
public class TagName {

	public static final String TAG_CARTOON = "cartoon";
	public static final String TAG_ACTIONS = "actions";
	public static final String TAG_CARTOONS = "cartoons";
	public static final String TAG_SCROLLING = "scrolling";

	public static final String ATTR_ID = "id";
	/**
	 * Both the root and each frame read this attribute in the form "WIDTHxHEIGHT", such as
	 * "480x800".
	 */
	public static final String ATTR_SIZE = "size";
	public static final String ATTR_INTERVAL = "interval";
	public static final String ATTR_ACTION_BASEDIR = "basedir";
	public static final String ATTR_FRAME_SRC = "src";
	/**
	 * This attribute is read as a list of floats, with 0 as the default.
	 */
	public static final String ATTR_FRAME_REPORT_SCROLL = "report-scroll";
	public static final String ATTR_CARTOON_ACTION = "action";
	public static final String ATTR_CARTOON_PRESSED_ACTION = "pressed-action";
	public static final String ATTR_CARTOON_POSITION = "position";
	public static final String ATTR_CARTOON_Z_INDEX = "z-index";
	public static final String ATTR_CARTOON_PLAY = "play";
	public static final String ATTR_CARTOON_CLICKABLE = "clickable";
	public static final String ATTR_CARTOON_DRAGABLE = "dragable";
	public static final String ATTR_CARTOON_STEP = "step";
	public static final String ATTR_CARTOON_THRESHOLD = "threshold";
	public static final String ATTR_CARTOON_CENTER = "center";
	public static final String ATTR_CARTOON_DIRECTION = "direction";

}
