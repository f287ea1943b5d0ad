/*
 * Holds one parsed horoscope entry as plain mutable fields, each reached through a getter and
 * setter that store or return the reference with no checks. HoroscopeParser creates one of these
 * for each item start tag and fills title and the seventeen profile and sign fields from the
 * matching end tags. It then hands the object to saveItem, which reads those seventeen getters,
 * and the object joins the returned list. Any field that no tag reaches stays null, and nothing in
 * this class validates or derives values.
 */
package app.seltera.horoscope;

public class HoroscopeItem
{
  /**
   * Stays 0 unless a caller sets it, because the parser in this document never calls setSequence.
   */
  private int        sequence;
  /**
   * Filled from the text of a title end tag; saveItem does not pass it to the database, so it
   * exists only in the list that parse returns.
   */
  private String     title;
  /**
   * HoroscopeParser touches none of the sixteen extra fields, so on parsed items they remain null
   * unless other code fills them.
   */
  private String     extra1;
  private String     extra2;
  private String     extra3;
  private String     extra4;
  private String     extra5;
  private String     extra6;
  private String     extra7;
  private String     extra8;
  private String     extra9;
  private String     extra10;
  private String     extra11;
  private String     extra12;
  private String     extra13;
  private String     extra14;
  private String     extra15;
  private String     extra16;
 
  /**
   * These seventeen values are passed to saveAstrologyDetails in declaration order, personality first
   * and pisces last. Changing that order means changing the database call as well.
   */
  private String     personality;
  private String     likes;
  private String     dislikes;
  private String     loverProfile;
  private String     careerProfile;
  private String     aries;
  private String     taurus;
  private String     gemini;
  private String     cancer;
  private String     leo;
  private String     virgo;
  private String     libra;
  private String     scorpio;
  private String     sagittarius;
  private String     capricorn;
  private String     aquarius;
  private String     pisces;
  /**
   * The parser never sets notes, and saveAstrologyDetails does not receive it.
   */
  private String     notes;

  /**
   * Leaves every String null and sequence at 0; the parser relies on this and fills the fields one
   * end tag at a time.
   */
  public HoroscopeItem() { }

  public int getSequence()
  {
    return sequence;
  }

  public void setSequence(int sequence)
  {
    this.sequence = sequence;
  }
  
  public String getTitle()
  {
    return title;
  }

  /**
   * Stores null or empty text unchanged; with the parser, if a title tag appears twice in one
   * item, only the last text is kept.
   */
  public void setTitle(String f)
  {
    this.title = f;
  }
  public String getExtra1()
  {
    return extra1;
  }

  public void setExtra1(String f)
  {
    this.extra1 = f;
  }
  
  public String getExtra2()
  {
    return extra2;
  }

  public void setExtra2(String f)
  {
    this.extra2 = f;
  }
  
  public String getExtra3()
  {
    return extra3;
  }

  public void setExtra3(String f)
  {
    this.extra3 = f;
  }
  
  public String getExtra4()
  {
    return extra4;
  }

  public void setExtra4(String f)
  {
    this.extra4 = f;
  }
  
  public String getExtra5()
	{
		return extra5;
	}
  public void setExtra5(String f)
	{
		this.extra5 = f;
	}
	public String getExtra6()
	{
		return extra6;
	}
  public void setExtra6(String f)
	{
		this.extra6 = f;
	}
	public String getExtra7()
	{
		return extra7;
	}
  public void setExtra7(String f)
	{
		this.extra7 = f;
	}
	public String getExtra8()
	{
		return extra8;
	}
  public void setExtra8(String f)
	{
		this.extra8 = f;
	}
	public void setExtra9(String f)
	{
		this.extra9 = f;
	}
	public String getExtra10()
	{
		return extra10;
	}
  public void setExtra10(String f)
	{
		this.extra10 = f;
	}
	public String getExtra11()
	{
		return extra11;
	}
  public void setExtra11(String f)
	{
		this.extra11 = f;
	}
	public String getExtra12()
	{
		return extra12;
	}
  public void setExtra12(String f)
	{
		this.extra12 = f;
	}
	public String getExtra13()
	{
		return extra13;
	}
  public void setExtra13(String f)
	{
		this.extra13 = f;
	}
	public void setExtra14(String f)
	{
		this.extra14 = f;
	}
	public String getExtra15()
	{
		return extra15;
	}
  public void setExtra15(String f)
	{
		this.extra15 = f;
	}
	public String getExtra16()
	{
		return extra16;
	}
  public void setExtra16(String f)
	{
		this.extra16 = f;
	}
  /**
   * The profile getters from here through getCareerProfile supply the first five text values to
   * saveAstrologyDetails, so a field left null here reaches the database as null.
   */
  public String getPersonality()
	{
		return personality;
	}
  public void setPersonality(String f)
	{
		this.personality = f;
	}
	public String getLikes()
	{
		return likes;
	}
  public void setLikes(String f)
	{
		this.likes = f;
	}
	public String getDislikes()
	{
		return dislikes;
	}
  public void setDislikes(String f)
	{
		this.dislikes = f;
	}
	public String getLoverProfile()
	{
		return loverProfile;
	}
  public void setLoverProfile(String f)
	{
		this.loverProfile = f;
	}
	public String getCareerProfile()
	{
		return careerProfile;
	}
  public void setCareerProfile(String f)
	{
		this.careerProfile = f;
	}

	/**
	 * Each sign accessor pairs with the parser's end tag of the same lowercase name, except
	 * sagittarius, which is filled from the tag spelled sagitarrius.
	 */
	public String getAries()
	{
		return aries;
	}
  public void setAries(String f)
	{
		this.aries = f;
	}
	public String getTaurus()
	{
		return taurus;
	}
  public void setTaurus(String f)
	{
		this.taurus = f;
	}
	public String getGemini()
	{
		return gemini;
	}
  public void setGemini(String f)
	{
		this.gemini = f;
	}
	public String getCancer()
	{
		return cancer;
	}
  public void setCancer(String f)
	{
		this.cancer = f;
	}
	public String getLeo()
	{
		return leo;
	}
  public void setLeo(String f)
	{
		this.leo = f;
	}
	public String getVirgo()
	{
		return virgo;
	}
  public void setVirgo(String f)
	{
		this.virgo = f;
	}
	public String getLibra()
	{
		return libra;
	}
  public void setLibra(String f)
	{
		this.libra = f;
	}
	public String getScorpio()
	{
		return scorpio;
	}
  public void setScorpio(String f)
	{
		this.scorpio = f;
	}
	public String getSagittarius()
	{
		return sagittarius;
	}
  /**
   * Set only from the sagitarrius end tag, so an XML file that uses any other spelling leaves this
   * field null.
   */
  public void setSagittarius(String f)
	{
		this.sagittarius = f;
	}
	public String getCapricorn()
	{
		return capricorn;
	}
  public void setCapricorn(String f)
	{
		this.capricorn = f;
	}
	public String getAquarius()
	{
		return aquarius;
	}
  public void setAquarius(String f)
	{
		this.aquarius = f;
	}
	public String getPisces()
	{
		return pisces;
	}
  public void setPisces(String f)
	{
		this.pisces = f;
	}
	
  public String getNotes()
  {
    return notes;
  }

  public void setNotes(String notes)
  {
    this.notes = notes;
  }
}
