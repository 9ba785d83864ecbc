/**
 * Data holder whose fields start at zero, null or false, with no checks linking them.
 */
public final class Player 
{
int sheetId;
short[] frames;
int loopStart;
int currentFrame;
int wobbleAmplitude;
int wobbleStart;
int wobbleDuration;
int position;
byte wrapMode;
int fadeStart;
int fadeLength;
int step;
short[] fadeFrames;
int fadeIndex;
int fadeNextIndex;
int fadeFraction;
boolean active;

}
