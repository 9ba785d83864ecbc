/**
 * Data holder whose values array is null until assigned.
 */
public final class Record
{
String name; 
byte kind;
byte level;
int[] values;

}
