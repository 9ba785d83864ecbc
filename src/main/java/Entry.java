/**
 * Data holder whose fields default to null, zero and false until assigned.
 */
public final class Entry 
{
String name;
byte countryId;
byte avatarId;
boolean computer;
int[] stats;

}
