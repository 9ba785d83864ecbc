/**
 * A computer driver's profile in the track race: how often it decides, how fast it steers and
 * the next control point.
 */
public final class Point
{
int decisionInterval; 
int finishInterval;
int steerRate; 
int checkpoint;
int step;

}
