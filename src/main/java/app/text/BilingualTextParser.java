/*
 * Pulls the English or the Hindi part out of a text that tags its languages with "en:" and "hi:",
 * optionally separating them with ";". Both extract methods work the same way. They return short
 * or untagged input as is, split on ";" when present and search only the first two pieces. They
 * cut from just after the wanted tag up to the other tag or to the end, then strip carriage
 * returns and line feeds from the result. Any exception during extraction leaves the input
 * unchanged apart from that stripping. The class is a lazily created singleton that also holds a
 * fixed list of zodiac sign names.
 */
package app.text;

public class BilingualTextParser
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    public static BilingualTextParser instance = null;
    private BilingualTextParser(){

    }
    public static BilingualTextParser getInstance()
    {
        if (instance == null)
        {
            instance = new BilingualTextParser();
        }
        return instance;
    }


    /**
     * Returns the English part; null stays null. No trimming is done, so spaces around the tagged
     * text remain.
     */
    public String extractEnglish(String str)
    {
        try
        {
            if(str != null)
            {
                // Strings of length 0 or 1 skip extraction but still go through the line-break
                // stripping below.
                if(str.length() > 1)
                {
                    //Bi-lingual text tagged with en: and hi:
                    if(str.contains("en:") || str.contains("hi:") || str.contains(";"))
                    {
                        if(str.contains(";"))
                        {
                            String TextWithoutGarbage = str;

                            // split drops trailing empty pieces, so "en:Hello;" gives one element;
                            // pieces after the second are never examined.
                            final String [] SplitStr = TextWithoutGarbage.split(";");
                            // Example: "en:Hello;hi:Namaste" splits into "en:Hello" and
                            // "hi:Namaste"; the first piece has en: and no hi:, so the result is
                            // "Hello".
                            if((SplitStr[0] != null) && (SplitStr[0].contains("en:")))
                            {
                                if(!SplitStr[0].contains("hi:"))
                                {
                                    str = SplitStr[0].substring(SplitStr[0].indexOf("en:") + 3, SplitStr[0].length());
                                }
                                else
                                {
                                    final int SecondIndex = SplitStr[0].indexOf("hi:");
                                    // An index above 3 is taken as the end of the English text
                                    // within this piece.
                                    if(SecondIndex > 3)
                                    {
                                        str = SplitStr[0].substring(SplitStr[0].indexOf("en:") + 3, SecondIndex);
                                    }
                                    else
                                    {
                                        // An index of 0 to 3, for example a piece "hi:Namaste
                                        // en:Hello" with hi: at 0, takes everything after en: to
                                        // the end, giving "Hello".
                                        if(SecondIndex <= -1)
                                        {
                                            //Case Not Possible
                                        }
                                        else
                                        {
                                            //'hi:' starts near the beginning, take the rest after 'en:'
                                            str = SplitStr[0].substring(SplitStr[0].indexOf("en:") + 3, SplitStr[0].length());
                                        }
                                    }
                                }
                            }
                            else if((SplitStr[1] != null) && (SplitStr[1].contains("en:")))
                            {
                                // The second piece is read only when the first lacks en:. If the
                                // split gave a single piece, that read throws and the catch
                                // returns the input unchanged.
                                if(!SplitStr[1].contains("hi:"))
                                {
                                    str = SplitStr[1].substring(SplitStr[1].indexOf("en:") + 3, SplitStr[1].length());
                                }
                                else
                                {
                                    final int SecondIndex = SplitStr[1].indexOf("hi:");
                                    // Same end rule as for the first piece: a hi: index above 3
                                    // ends the English text.
                                    if(SecondIndex > 3)
                                    {
                                        str = SplitStr[1].substring(SplitStr[1].indexOf("en:") + 3, SecondIndex);
                                    }
                                    else
                                    {
                                        if(SecondIndex <= -1)
                                        {
                                            //Case Not Possible
                                        }
                                        else
                                        {
                                            //'hi:' starts near the beginning, take the rest after 'en:'
                                            str = SplitStr[1].substring(SplitStr[1].indexOf("en:") + 3, SplitStr[1].length());
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Without ";" the whole string is searched, and a string carrying only
                            // hi: is returned unchanged.
                            if(str.contains("en:"))
                            {
                                if(!str.contains("hi:"))
                                {
                                    str = str.substring(str.indexOf("en:") + 3, str.length());
                                }
                                else
                                {
                                    final int SecondIndex = str.indexOf("hi:");
                                    // Example: "en:Hello hi:Namaste" has hi: at index 9, giving
                                    // substring(3, 9) = "Hello " with its trailing space.
                                    if(SecondIndex > 3)
                                    {
                                        str = str.substring(str.indexOf("en:") + 3, SecondIndex);
                                    }
                                    else
                                    {
                                        if(SecondIndex <= -1)
                                        {
                                            //Case Not Possible
                                        }
                                        else
                                        {
                                            //'hi:' starts near the beginning, take the rest after 'en:'
                                            str = str.substring(str.indexOf("en:") + 3, str.length());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e){}
        finally
        {

        }

        // Line breaks are stripped from every non-null result, tagged or not; "a\r\nb" becomes
        // "ab".
        if (str != null)
        {
            if (str.length() > 0)
            {
                if (str.contains("\r"))
                {
                    str = str.replace("\r", "");
                }

                if (str.contains("\n"))
                {
                    str = str.replace("\n", "");
                }
            }
        }

        return str;
    }


    /**
     * Mirror of extractEnglish with the tags swapped: finds the piece containing hi: and ends it
     * at en:.
     */
    public String extractHindi(String str)
    {
        try
        {
            if(str != null)
            {
                if(str.length() > 1)
                {
                    //Bi-lingual text tagged with en: and hi:
                    if(str.contains("en:") || str.contains("hi:") || str.contains(";"))
                    {
                        if(str.contains(";"))
                        {
                            String TextWithoutGarbage = str;

                            final String [] SplitStr = TextWithoutGarbage.split(";");
                            // Example: for "en:Hello;hi:Namaste" the first piece lacks hi:, so the
                            // second piece gives "Namaste".
                            if((SplitStr[0] != null) && (SplitStr[0].contains("hi:")))
                            {
                                if(!SplitStr[0].contains("en:"))
                                {
                                    str = SplitStr[0].substring(SplitStr[0].indexOf("hi:") + 3, SplitStr[0].length());
                                }
                                else
                                {
                                    final int SecondIndex = SplitStr[0].indexOf("en:");
                                    // An en: index above 3 marks the end of the Hindi text within
                                    // this piece.
                                    if(SecondIndex > 3)
                                    {
                                        str = SplitStr[0].substring(SplitStr[0].indexOf("hi:") + 3, SecondIndex);
                                    }
                                    else
                                    {
                                        // For an index of 0 to 3, for example a piece "en:Hello
                                        // hi:Namaste" with en: at 0, everything after hi: is
                                        // taken, giving "Namaste".
                                        if(SecondIndex <= -1)
                                        {
                                            //Case Not Possible
                                        }
                                        else
                                        {
                                            //'en:' starts near the beginning, take the rest after 'hi:'
                                            str = SplitStr[0].substring(SplitStr[0].indexOf("hi:") + 3, SplitStr[0].length());
                                        }
                                    }
                                }
                            }
                            else if((SplitStr[1] != null) && (SplitStr[1].contains("hi:")))
                            {
                                // The second piece is tried only when the first lacks hi:. A
                                // one-piece split throws here and the input is returned unchanged.
                                if(!SplitStr[1].contains("en:"))
                                {
                                    str = SplitStr[1].substring(SplitStr[1].indexOf("hi:") + 3, SplitStr[1].length());
                                }
                                else
                                {
                                    final int SecondIndex = SplitStr[1].indexOf("en:");
                                    if(SecondIndex > 3)
                                    {
                                        str = SplitStr[1].substring(SplitStr[1].indexOf("hi:") + 3, SecondIndex);
                                    }
                                    else
                                    {
                                        if(SecondIndex <= -1)
                                        {
                                            //Case Not Possible
                                        }
                                        else
                                        {
                                            //'en:' starts near the beginning, take the rest after 'hi:'
                                            str = SplitStr[1].substring(SplitStr[1].indexOf("hi:") + 3, SplitStr[1].length());
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Without ";" the whole string is searched, and text with only en:
                            // comes back unchanged.
                            if(str.contains("hi:"))
                            {
                                if(!str.contains("en:"))
                                {
                                    str = str.substring(str.indexOf("hi:") + 3, str.length());
                                }
                                else
                                {
                                    final int SecondIndex = str.indexOf("en:");
                                    // Example: "hi:Namaste en:Hello" has en: at index 11, so
                                    // substring(3, 11) = "Namaste " keeps its trailing space.
                                    if(SecondIndex > 3)
                                    {
                                        str = str.substring(str.indexOf("hi:") + 3, SecondIndex);
                                    }
                                    else
                                    {
                                        if(SecondIndex <= -1)
                                        {
                                            //Case Not Possible
                                        }
                                        else
                                        {
                                            //'en:' starts near the beginning, take the rest after 'hi:'
                                            str = str.substring(str.indexOf("hi:") + 3, str.length());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e){}
        finally
        {

        }

        // Same line-break stripping as in extractEnglish, applied to every non-null result.
        if (str != null)
        {
            if (str.length() > 0)
            {
                if (str.contains("\r"))
                {
                    str = str.replace("\r", "");
                }

                if (str.contains("\n"))
                {
                    str = str.replace("\n", "");
                }
            }
        }

        return str;
    }


    /**
     * The twelve sign names in order, from index 0 Aries to index 11 Pisces.
     */
    public static final String [] zodiacSigns = {
            "Aries",
            "Taurus",
            "Gemini",
            "Cancer",
            "Leo",
            "Virgo",
            "Libra",
            "Scorpio",
            "Sagittarius",
            "Capricorn",
            "Aquarius",
            "Pisces",
    };

}
