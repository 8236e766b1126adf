/*
 * Picking menu item 4 from the cover opens a text screen, and closing it returns to state 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest
{

 @Test
 public void aboutShowsTheTitleTheVersionAndTheCopyright() throws Exception
 {
  Phone.toCover();
  Phone.pickFromMenu(4);
  TextScreen about = Phone.waitTop(TextScreen.class);
  // The shown text joins string-table entries 21 and 22 around "v." plus the MIDlet-Version
  // property, using '~' as the separator.
  assertEquals(TextRenderer.getString(21) + "~v." + AppLink.instance.getAppProperty("MIDlet-Version") + "~" + TextRenderer.getString(22), Phone.shown(about));
  Phone.close(about);
  Phone.waitState(3);
 }
}
