/**
 * One competitor's body in an event: position, velocity, speed, state and timers.
 */
public final class Actor
{
/**
 * Phone.field reads members such as x, state, boost, steer and dashStart by name, so renaming them
 * breaks the tests.
 */
int x;
int y;
int z;
int prevX;
int prevZ;
int velX;
int velY;
int velZ;
int dirX;
int dirZ;
int speed;
long precisePosition;
int phaseTime;
int holdTime;
int layerBlend;
int animPosition;
int steer;
int lastSteer;
int dashStart;
int state;
int tickCount;
int stateTick;
int boost;
int screenDepth;
int targetSpeed;
int slot;
int crashSpeed;

}
