// Stand-in for the Android Support design library's BottomNavigationView: only a type the code declares.
package android.support.design.widget;

public class BottomNavigationView {
}
