/**
 * An animation channel: a frame list played in 16.16 steps with a wrap mode, a cross-fade from
 * the old frames and a wobble.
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
