/**
 * A sprinter's stride: the power and the charge of each leg.
 */
public final class Stride
{
int power;
int diveStart;
int diveBoost;
int resetLevel;
int weight;
int load;
/**
 * From here on the fields come in pairs, the left leg's before the right leg's, with both fields
 * of a pair of the same type.
 */
int leftRate;
int rightRate;
int leftCharge;
int rightCharge;
int leftChargeFixed;
int rightChargeFixed;
int leftReleaseTime;
int rightReleaseTime;
int leftShown;
int rightShown;
int leftIdle;
int rightIdle;
int leftReadyTime;
int rightReadyTime;
boolean leftCharging;
boolean rightCharging;
boolean leftReady;
boolean rightReady;
boolean leftReleased;
boolean rightReleased;
boolean leftPerfect;
boolean rightPerfect;
boolean leftOvercharged;
boolean rightOvercharged;
boolean leftReadyShown;
boolean rightReadyShown;

}
