/**
 * An opponent template, copied into a profile: name, country, avatar and stats.
 */
public final class Record
{
String name; 
byte countryId;
byte avatarId;
int[] stats;

}
