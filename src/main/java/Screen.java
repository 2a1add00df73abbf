/**
 * Contract for a screen: state selection, resource building, updating and painting.
 */
public interface Screen
{
    void setState(final int state);
    
    void buildScreen();
    
    void update();
    
    void paint2();
}
