/**
 * Data holder whose fields start at zero, null or false, with no checks linking them.
 */
public final class Player 
{
int state;
short[] samples;
int offset;
int length;
int pitch;
int volume;
int tempo;
int position;
byte mode;
int start;
int end;
int step;
short[] buffer;
int channels;
int rate;
int count;
boolean looping;

}
