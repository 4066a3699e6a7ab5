/*
 * Do-nothing IdeaEventListener; subclass it and override only the events needed.
 */
package braravik;

public class DefaultIdeaEventListener implements IdeaEventListener
{
	public void error(IdeaErrorEvent e) { }
	public void progress(IdeaProgressEvent e) { }
}
