/*
 * Streams an XML horoscope feed with a pull parser and builds a HoroscopeItem for each item
 * element and a ProfileData for each famouspeopleitem element, filling both from the text of their
 * child end tags. At an item or entry end tag, saveItem writes the item to AppDatabase and the
 * item is appended to the returned list. At a famouspeopleitem end tag, savePerson stores the
 * person under the given zone. The current item, the current person and the last text are fields
 * shared across events, so calls on one instance must not overlap.
 */
package app.seltera.horoscope;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.seltera.db.AppDatabase;
import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

public class HoroscopeParser
{
    /**
     * Created once per parser and never cleared, so a second parse on the same instance returns
     * the same list, holding the items of both documents.
     */
    private ArrayList<HoroscopeItem> items = new ArrayList<HoroscopeItem>();
    private HoroscopeItem currentItem;
    private ProfileData currentPerson;
    /**
     * Holds only the most recent TEXT event, so each end tag takes whatever text arrived last
     * before it closed.
     */
    private String currentText;

    /**
     * siteNum keys the saved horoscope rows, and zone is passed with every saved person. Parse and
     * IO errors are printed, and the items gathered up to that point are still returned.
     */
    public ArrayList<HoroscopeItem> parse(int siteNum, InputStream is, String zone)
    {
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser  myparser = factory.newPullParser();
            myparser.setInput(is, "UTF-8");
           
            int event = myparser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
               // getName gives null for TEXT events, but tagName is read only in the START_TAG and
               // END_TAG branches.
               String tagName = myparser.getName();
              switch (event)
              {
                 case XmlPullParser.START_TAG:
                	 // Other start tags are ignored here; their content is captured only when
                	 // their end tag arrives.
                	 if(tagName.equalsIgnoreCase("item")){
                		 currentItem = new HoroscopeItem();
                	 }else if(tagName.equalsIgnoreCase("famouspeopleitem")){
                		 currentPerson = new ProfileData();
                	 }
                  break;
                 
                 case XmlPullParser.TEXT:
                	 currentText = myparser.getText();
                  break;
                  
             	case XmlPullParser.END_TAG:
		            if ("item".equals(tagName) || "entry".equals(tagName))
			            {
        					// saveItem reads through currentItem, so it must run before the
        					// reference is cleared; clearing it lets the next item start from an
        					// empty object.
        					saveItem(siteNum);
			               items.add(currentItem);
			               currentItem = null;
			            }               
		            else if (tagName.equalsIgnoreCase("famouspeopleitem"))
		            {
    					savePerson(zone);
		    			currentPerson = null;
		            }
		            else if ("title".equals(tagName))
		            {
		            	// These child tags assume an item is open, and each one overwrites its
		            	// field with the last text seen.
		            	currentItem.setTitle(currentText);
		            }
		            else if ("personality".equals(tagName))
		            {
		            	currentItem.setPersonality(currentText);
		            }
		            else if ("likes".equals(tagName))
		            {
		            	currentItem.setLikes(currentText);
		            }
		            else if ("dislikes".equals(tagName))
		            {
		            	currentItem.setDislikes(currentText);
		            }
		            else if ("loverprofile".equals(tagName))
		            {
		            	currentItem.setLoverProfile(currentText);
		            }
		            else if ("careerprofile".equals(tagName))
		            {
		            	currentItem.setCareerProfile(currentText);
		            }
		            else if ("aries".equals(tagName))
		            {
		            	currentItem.setAries(currentText);
		            }
		            else if ("taurus".equals(tagName))
		            {
		            	currentItem.setTaurus(currentText);
		            }
		            else if ("gemini".equals(tagName))
		            {
		            	currentItem.setGemini(currentText);
		            }
		            else if ("cancer".equals(tagName))
		            {
		            	currentItem.setCancer(currentText);
		            }
		            else if ("leo".equals(tagName))
		            {
		            	currentItem.setLeo(currentText);
		            }
		            else if ("virgo".equals(tagName))
		            {
		            	currentItem.setVirgo(currentText);
		            }
		            else if ("libra".equals(tagName))
		            {
		            	currentItem.setLibra(currentText);
		            }
		            else if ("scorpio".equals(tagName))
		            {
		            	currentItem.setScorpio(currentText);
		            }
		            else if ("sagitarrius".equals(tagName))
		            {
		            	currentItem.setSagittarius(currentText);
		            }
		            else if ("capricorn".equals(tagName))
		            {
		            	currentItem.setCapricorn(currentText);
		            }
		            else if ("aquarius".equals(tagName))
		            {
		            	currentItem.setAquarius(currentText);
		            }
		            else if ("pisces".equals(tagName))
		            {
		            	currentItem.setPisces(currentText);
		            }
		            else if ("famouspeoplename".equals(tagName))
		            {
		            	currentPerson.setName(currentText);
		            }
		            else if ("famouspeopledob".equals(tagName))
		            {
		            	// Following the name, the dob text is stored through setSign; the image
		            	// and wiki tags below fill the birth date, birth time and birth place
		            	// fields, which savePerson sends to savePersonality in that order.
		            	currentPerson.setSign(currentText);
		            }
		            else if ("famouspeopleimgurl".equals(tagName))
		            {
		            	// remote image URL and local cache path; the image is fetched into the cache
		            	if (isRelativeInsideFolder(currentText))
		            	{
		            		// This line is reached only for non-null names with no .. segment. The
		            		// same relative name is appended to the stored srvrImagePrefix to form
		            		// the remote address and to AppConfig.astrologyPath to form the cache
		            		// path.
		            		String imgurl = AnalyticsLogger.getInstance().getString("srvrImagePrefix", null) + currentText;	
		            		currentPerson.setBirthDate(imgurl);
		            		String cachePath = (AppConfig.astrologyPath + currentText); 
		            		currentPerson.setBirthTime(cachePath);
		            		AnalyticsLogger.getInstance().cacheImage(imgurl, cachePath, AppConfig.astrologyPath, false, 1); 
		            	}
		            }
		            else if ("famouspeoplewikiurl".equals(tagName))
		            {
		            	currentPerson.setBirthPlace(currentText);
		            }
		         break;
              }
              event = myparser.next();
           }
            
            if(is != null){
                is.close();		    	
            }
      } catch (XmlPullParserException e)
      {
        e.printStackTrace();
      } catch (IOException e)
      {
        e.printStackTrace();
      }
      return items;
    }
    
    /**
     * Splits on forward or back slashes and rejects any segment that equals .. once trimmed, and
     * null is rejected too; for example, signs/leo.png gives signs and leo.png and passes, while
     * img\..\x.png gives img, .. and x.png and fails.
     */
    private static boolean isRelativeInsideFolder(String name)
    {
        if (name == null) {
            return false;
        }
        // In the Java source the regex is a character class matching either a forward slash or a
        // single backslash.
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing when currentItem is null, as after an entry end tag with no item open. Any
     * database exception is swallowed so that parsing goes on.
     */
    private void saveItem(int siteNum)
    {
        try
        {
        	if(currentItem != null){
	        	AppDatabase.getInstance().saveAstrologyDetails(siteNum, 
	        			currentItem.getPersonality(), 
	        			currentItem.getLikes(),
	        			currentItem.getDislikes(), 
	        			currentItem.getLoverProfile(),
	        			currentItem.getCareerProfile(), 
	        			currentItem.getAries(),
	        			currentItem.getTaurus(), 
	        			currentItem.getGemini(),
	        			currentItem.getCancer(),
	        			currentItem.getLeo(),
	        			currentItem.getVirgo(),
	        			currentItem.getLibra(),
	        			currentItem.getScorpio(),
	        			currentItem.getSagittarius(),
	        			currentItem.getCapricorn(),
	        			currentItem.getAquarius(),
	        			currentItem.getPisces());
        	}
        }
        catch(Exception e)
        { 
        	
        }	        	        	
    }
    
    /**
     * zodiac receives the zone given to parse. Any exception, including one raised when no person
     * is open, is swallowed so that parsing continues.
     */
    private void savePerson(String zodiac)
    {
        try
        {
        	AppDatabase.getInstance().savePersonality(
        			zodiac, 
        			currentPerson.getName(),
        			currentPerson.getSign(),
        			currentPerson.getBirthDate(),
        			currentPerson.getBirthTime(),
        			currentPerson.getBirthPlace());
        }
        catch(Exception e)
        { 
        	
        }	        	        	
    }
}
