/**
 * Data holder whose fields default to null, zero and false until assigned.
 */
public final class Entry 
{
String text;
byte kind;
byte level;
boolean flag;
int[] values;

}
