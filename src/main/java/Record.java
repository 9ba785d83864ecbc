/**
 * Data holder whose values array is null until assigned.
 */
public final class Record
{
String name; 
byte countryId;
byte avatarId;
int[] stats;

}
