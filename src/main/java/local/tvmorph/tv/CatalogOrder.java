/*
 * Returns a sorted permutation of catalogue indices and leaves the input arrays untouched.
 */
package local.tvmorph.tv;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

/** Pure catalogue ordering with deterministic collation and stable ties. */
final class CatalogOrder {
 /**
  * "az" and "za" use an English collator that ignores case and accents. Other modes sort newest
  * first, or oldest first for "oldest", and put timestamps of zero or below last. For added
  * {0,5,9}, "newest" gives {2,1,0} and "oldest" gives {1,2,0}. Ties keep index order.
  */
 static int[] indices(String[] names,long[] added,String mode){
  Integer[] out=new Integer[names.length]; for(int i=0;i<out.length;i++)out[i]=i;
  Collator c=Collator.getInstance(Locale.ENGLISH); c.setStrength(Collator.PRIMARY);
  Arrays.sort(out,(a,b)->{
   int r; if(mode.equals("az")||mode.equals("za")){ r=c.compare(names[a],names[b]); if(mode.equals("za"))r=-r; }
   else { long A=Math.max(0,added[a]),B=Math.max(0,added[b]);
    if(A==0||B==0)r=A==B?0:(A==0?1:-1); else r= mode.equals("oldest")?Long.compare(A,B):Long.compare(B,A); }
   return r==0?Integer.compare(a,b):r;
  });
  int[] result=new int[out.length]; for(int i=0;i<result.length;i++)result[i]=out[i]; return result;
 }
}
