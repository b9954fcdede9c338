package v;

// A decoded picture: ARGB pixels, row by row
public class Vpicture {
    int[] m_rgb;
    int m_width, m_height;
}
