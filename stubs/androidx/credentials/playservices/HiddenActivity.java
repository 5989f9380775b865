// Stand-in for the hidden activity of the Play services credentials library, which no registry here
// serves: only the state field this project reads.
package androidx.credentials.playservices;

public final class HiddenActivity {
   public static int h;
}
