/*
 * Holds app-wide static state: two lists of VideoClass entries, an external-storage base path with
 * a subfolder name, and a lookup from lowercase country names to short codes. The flags map is
 * built once, by createMap, when the class is first initialized. CountriesListAdapter lowercases a
 * country name, looks it up in flags and uses the code it finds as a drawable resource name.
 * Because all members are static, every screen in the process reads and writes the same instances.
 */
package salah.rasoulallah.com;

import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppData {

    /**
     * No initializer, so this and imagesPath stay null until some code assigns them.
     */
    public static ArrayList<VideoClass> videosPath;

    public static ArrayList<VideoClass> imagesPath;

    /**
     * Keys must be lowercase because lookups lowercase the name first, and each value is later
     * used as a drawable name, so it must match a drawable file. Several names share one code (for
     * example "emirates" and "united arab emirates" both give "ae"). A repeated key such as
     * "algeria" simply overwrites the earlier entry with the same value.
     */
    private static Map<String, String> createMap() {
        Map<String, String> myMap = new HashMap<String, String>();
        myMap.put("afghanistan", "af");
        myMap.put("algeria","dz");
        myMap.put("angola","ao");
        myMap.put("emirates","ae");
        myMap.put("argentina","ar");
        myMap.put("armenia","am");
        myMap.put("azerbaijan","az");
        myMap.put("belgium","be");
        myMap.put("burkina faso","bf");
        myMap.put("bulgaria","bg");
        myMap.put("bahrain","bh");
        myMap.put("benin","bj");
        myMap.put("bolivia","bo");
        myMap.put("brazil","br");
        myMap.put("canada","ca");
        myMap.put("cote d'ivoire","ci");
        myMap.put("chile","cl");
        myMap.put("cameroon","cm");
        myMap.put("china","cn");
        myMap.put("colombia","co");
        myMap.put("costa rica","cr");
        myMap.put("cuba","cu");
        myMap.put("germany","de");
        myMap.put("algeria","dz");
        myMap.put("ecuador","ec");
        myMap.put("egypt","eg");
        myMap.put("spain","es");
        myMap.put("france","fr");
        myMap.put("ghana","gh");
        myMap.put("guinea","gn");
        myMap.put("croatia","hr");
        myMap.put("indonesia","id");
        myMap.put("ireland","ie");
        myMap.put("india","in");
        myMap.put("iraq","iq");
        myMap.put("iran","ir");
        myMap.put("italy","it");
        myMap.put("jamaica","jm");
        myMap.put("jordan","jo");
        myMap.put("japan","jp");
        myMap.put("korea","kr");
        myMap.put("kuwait","kw");
        myMap.put("kazakhstan","kaz");
        myMap.put("lebanon","lb");
        myMap.put("liberia","lr");
        myMap.put("morocco","ma");
        myMap.put("mali","ml");
        myMap.put("mauritius","mu");
        myMap.put("mexico","mx");
        myMap.put("malaysia","my");
        myMap.put("nigeria","ng");
        myMap.put("netherlands","nl");
        myMap.put("oman","om");
        myMap.put("peru","pe");
        myMap.put("philippines","ph");
        myMap.put("pakistan","pk");
        myMap.put("poland","pl");
        myMap.put("palestine","ps");
        myMap.put("palestine territory","ps");
        myMap.put("portugal","pt");
        myMap.put("paraguay","py");
        myMap.put("qatar","qa");
        myMap.put("romania","ro");
        myMap.put("russia","ru");
        myMap.put("saudi arabia","sa");
        myMap.put("sudan","sd");
        myMap.put("senegal","sn");
        myMap.put("syria","sy");
        myMap.put("chad","td");
        myMap.put("togo","tg");
        myMap.put("tajikistan","tj");
        myMap.put("tunisia","tn");
        myMap.put("turkey","tr");
        myMap.put("trinidad and tobago","tt");
        myMap.put("united states", "us");
        myMap.put("united arab emirates", "ae");
        myMap.put("uruguay","uy");
        myMap.put("yemen","ye");
        myMap.put("south africa","za");
        myMap.put("zambia","zm");
        myMap.put("zimbabwe","zw");
        return myMap;
    }

    public static  String appFiles= "/alshafie/";
    /**
     * Read once, at class initialization, from the device's primary external storage; it is not
     * refreshed afterwards.
     */
    public static  String FileDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

  /**
   * Filled when the class loads; lookups on names missing from the map return null, so callers
   * check containsKey first.
   */
  public static Map<String, String> flags=createMap();

}
