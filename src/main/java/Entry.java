/**
 * A competitor's profile: name, country, avatar, whether a computer plays it, and stats.
 */
public final class Entry 
{
String name;
byte countryId;
byte avatarId;
boolean computer;
int[] stats;

}
