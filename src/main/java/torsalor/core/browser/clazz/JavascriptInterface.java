package torsalor.core.browser.clazz;

import torsalor.core.browser.Browser;

/**
 * An object a page reaches from JavaScript under getInterfaceName(); a child browser gets its own
 * copy through getNewInterface.
 */
public interface JavascriptInterface {

	public String getInterfaceName();

	/**
	 * Returns an interface bound to the given browser; Browser(Browser) calls this for each parent
	 * interface.
	 */
	public JavascriptInterface getNewInterface(Browser browser);

	public JavascriptInterface getInheritInterface(Browser browser);

}
