import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build tool: writes the view binding classes of the layouts that have no hand-written binding.
 * Usage: java build/ViewBindingGenerator.java <layoutDir> <givenBindingDir> <outDir>
 * For each layout x_y.xml in layoutDir whose XYBinding.java is not in givenBindingDir, it writes
 * outDir/com/melveto/bookplayer/databinding/XYBinding.java in the form of the given classes: one
 * @NonNull field per android:id (camelCase of the id), `<include>` bound through its own binding,
 * the root's own id bound as the root itself. Views inside an include are not looked at.
 */
public class ViewBindingGenerator {
  static final String PKG = "com.melveto.bookplayer.databinding";
  static final String ANDROID = "http://schemas.android.com/apk/res/android";
  static final String TOOLS = "http://schemas.android.com/tools";
  static final Set<String> VIEW_PKG = Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView");

  /** kind: 'v' = view looked up, 'i' = include, 'r' = the root itself. */
  record Field(String name, String type, String id, char kind) {}

  public static void main(String[] args) throws Exception {
    File[] layouts = new File(args[0]).listFiles((d, n) -> n.endsWith(".xml"));
    Arrays.sort(layouts);
    Path out = Path.of(args[2], PKG.replace('.', '/'));
    Files.createDirectories(out);
    int count = 0;
    for (File f : layouts) {
      String layout = f.getName().substring(0, f.getName().length() - 4);
      String cls = pascal(layout) + "Binding";
      if (new File(args[1], cls + ".java").exists()) continue;
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Element root = dbf.newDocumentBuilder().parse(f).getDocumentElement();
      if ("true".equals(root.getAttributeNS(TOOLS, "viewBindingIgnore"))) continue;
      if (root.getTagName().equals("merge")) throw new IllegalArgumentException(f + ": <merge> roots are not supported");
      List<Field> fields = new ArrayList<>();
      Set<String> names = new TreeSet<>(List.of("rootView"));
      String rootId = id(root);
      if (rootId != null) fields.add(field(names, rootId, root.getTagName(), 'r'));
      collect(root, fields, names);
      fields.sort((a, b) -> a.name.compareTo(b.name));
      Files.writeString(out.resolve(cls + ".java"), source(cls, layout, root.getTagName(), fields));
      count++;
    }
    System.out.println("ViewBindingGenerator: wrote " + count + " binding classes to " + out);
  }

  static void collect(Element parent, List<Field> fields, Set<String> names) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element e)) continue;
      String tag = e.getTagName(), id = id(e);
      if (tag.equals("include")) {
        if (id != null) {
          String layout = e.getAttribute("layout").replace("@layout/", "");
          fields.add(field(names, id, pascal(layout) + "Binding", 'i'));
        }
        continue;
      }
      if (tag.equals("requestFocus") || tag.equals("tag") || tag.equals("fragment")) continue;
      if (id != null && fields.stream().noneMatch(x -> x.id.equals(id))) fields.add(field(names, id, tag, 'v'));
      collect(e, fields, names);
    }
  }

  static Field field(Set<String> names, String id, String type, char kind) {
    String name = camel(id.substring(id.lastIndexOf('.') + 1));
    if (names.contains(name)) {
      int i = 1;
      while (names.contains(name + i)) i++;
      name = name + i;
    }
    names.add(name);
    return new Field(name, type, id, kind);
  }

  static String id(Element e) {
    String v = e.getAttributeNS(ANDROID, "id");
    if (v.isEmpty()) return null;
    return (v.startsWith("@android:") ? "android.R.id." : "") + v.substring(v.indexOf('/') + 1);
  }

  static String camel(String s) {
    StringBuilder b = new StringBuilder();
    boolean up = false;
    for (char c : s.toCharArray()) {
      if (c == '_') { up = b.length() > 0; continue; }
      b.append(up ? Character.toUpperCase(c) : c);
      up = false;
    }
    return b.toString();
  }

  static String pascal(String s) {
    String c = camel(s);
    return Character.toUpperCase(c.charAt(0)) + c.substring(1);
  }

  static String importOf(String tag) {
    if (tag.contains(".") || tag.endsWith("Binding")) return null;
    if (VIEW_PKG.contains(tag)) return "android.view." + tag;
    if (tag.equals("WebView")) return "android.webkit.WebView";
    return "android.widget." + tag;
  }

  static String source(String cls, String layout, String rt, List<Field> fields) {
    Set<String> imports = new TreeSet<>(List.of("android.view.LayoutInflater", "android.view.View", "android.view.ViewGroup"));
    if (importOf(rt) != null) imports.add(importOf(rt));
    for (Field f : fields) if (importOf(f.type) != null) imports.add(importOf(f.type));
    StringBuilder s = new StringBuilder("package " + PKG + ";\n\n");
    for (String i : imports) s.append("import ").append(i).append(";\n");
    s.append("\nimport androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\n")
        .append("import androidx.viewbinding.ViewBinding;\nimport androidx.viewbinding.ViewBindings;\n\n")
        .append("import com.melveto.bookplayer.R;\n\n")
        .append("/**\n * Generated by build/ViewBindingGenerator.java from layout/" + layout + ".xml. Do not edit.\n */\n")
        .append("public final class ").append(cls).append(" implements ViewBinding {\n")
        .append("  @NonNull\n  private final ").append(rt).append(" rootView;\n");
    List<String> params = new ArrayList<>(List.of("@NonNull " + rt + " rootView"));
    List<String> args = new ArrayList<>(List.of(rt.equals("View") ? "rootView" : "(" + rt + ") rootView"));
    for (Field f : fields) {
      s.append("\n  @NonNull\n  public final ").append(f.type).append(' ').append(f.name).append(";\n");
      params.add("@NonNull " + f.type + " " + f.name);
      args.add(f.kind == 'i' ? "binding_" + f.name : f.name);
    }
    s.append("\n  private ").append(cls).append('(').append(String.join(", ", params)).append(") {\n")
        .append("    this.rootView = rootView;\n");
    for (Field f : fields) s.append("    this.").append(f.name).append(" = ").append(f.name).append(";\n");
    s.append("  }\n\n  @Override\n  @NonNull\n  public ").append(rt).append(" getRoot() {\n    return rootView;\n  }\n\n")
        .append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater) {\n")
        .append("    return inflate(inflater, null, false);\n  }\n\n")
        .append("  @NonNull\n  public static ").append(cls)
        .append(" inflate(@NonNull LayoutInflater inflater,\n      @Nullable ViewGroup parent, boolean attachToParent) {\n")
        .append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
        .append("    if (attachToParent) {\n      parent.addView(root);\n    }\n    return bind(root);\n  }\n\n")
        .append("  @NonNull\n  public static ").append(cls).append(" bind(@NonNull View rootView) {\n");
    String ret = "return new " + cls + "(" + String.join(", ", args) + ");\n";
    if (fields.stream().noneMatch(f -> f.kind != 'r')) {
      for (Field f : fields) s.append("    ").append(f.type).append(' ').append(f.name).append(" = (").append(f.type).append(") rootView;\n");
      return s.append("    ").append(ret).append("  }\n}\n").toString();
    }
    s.append("    int id;\n    missingId: {\n");
    for (Field f : fields) {
      String t = f.type;
      if (f.kind == 'r') { // the root's own id: the root itself, never looked up
        s.append("      ").append(t).append(' ').append(f.name).append(" = (").append(t).append(") rootView;\n\n");
        continue;
      }
      s.append("      id = ").append(f.id.startsWith("android.") ? f.id : "R.id." + f.id).append(";\n      ")
          .append(f.kind == 'i' ? "View" : t).append(' ').append(f.name).append(" = ViewBindings.findChildViewById(rootView, id);\n")
          .append("      if (").append(f.name).append(" == null) {\n        break missingId;\n      }\n");
      if (f.kind == 'i') {
        s.append("      ").append(t).append(" binding_").append(f.name).append(" = ").append(t).append(".bind(").append(f.name).append(");\n");
      }
      s.append('\n');
    }
    return s.append("      ").append(ret).append("    }\n")
        .append("    String missingId = rootView.getResources().getResourceName(id);\n")
        .append("    throw new NullPointerException(\"Missing required view with ID: \".concat(missingId));\n  }\n}\n")
        .toString();
  }
}
