/**
 * Data holder of integer coordinates and extents with no checks on range.
 */
public final class Point
{
int x; 
int y;
int width; 
int height;
int depth;

}
