/**
 * Data holder of integer coordinates and extents with no checks on range.
 */
public final class Point
{
int decisionInterval; 
int finishInterval;
int steerRate; 
int checkpoint;
int step;

}
