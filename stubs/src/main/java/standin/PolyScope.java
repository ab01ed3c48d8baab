/* Stand-in for PolyScope, the host that loads this URCap (not rebuilt): loads the .urcap, calls its
 * Bundle-Activator with a BundleContext that records the registered services, hands each DaemonService its
 * DaemonContribution, creates the installation node, binds the nodes' HTML views to their annotated fields and
 * handlers, and takes typed commands from standard input (see README). Tests drive it from new Activator(). */
package standin;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.NonUserInsertable;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.URCapAPIFacade;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.feature.Feature;
import com.ur.urcap.api.domain.feature.FeatureLine;
import com.ur.urcap.api.domain.feature.FeatureModel;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.ProgramNode;
import com.ur.urcap.api.domain.program.nodes.builtin.CommentNode;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.util.Filter;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.variable.GlobalVariable;
import com.ur.urcap.api.domain.variable.VariableException;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Img;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.annotation.Touch;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.ImgComponent;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;
import com.ur.urcap.api.ui.component.TouchEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Plays the host for one URCap inside a single process. main reads the Bundle-Activator class from
 * the jar manifest, and the constructor starts that activator, keeps the services it registers,
 * initialises each daemon service, and builds the installation node and its view. Each command
 * passed to run goes through a switch that changes the open View, the tree of Node objects, the
 * features or the daemon, and returns everything said since the last call. Contribution code runs
 * through onEdt on the AWT event thread; the caller waits until the code ends, until 60 seconds
 * pass, or until a new dialog shows, and answer clicks a dialog button and then resumes that wait.
 * Only one instance is live at a time: building a new one shuts the previous one down, while the
 * Robot listener is made once and shared.
 */
public class PolyScope {
	public static final int DAEMON_PORT = 40564, ROBOT_PORT = 30002;
	private static final Pattern ELEMENT = Pattern.compile("<(\\w+)([^>]*)>");
	private static final Pattern ID = Pattern.compile("\\bid\\s*=\\s*\"([^\"]+)\"");
	private static final Pattern TYPE = Pattern.compile("\\btype\\s*=\\s*\"([^\"]+)\"");
	private static final Pattern POSE = Pattern.compile("p\\[([^\\]]*)\\]");
	private static Robot robot;
	private static PolyScope current;

	private final Daemon daemon;
	private final Map<Class<?>, List<Object>> services = new LinkedHashMap<Class<?>, List<Object>>();
	private final List<Feature> features = new ArrayList<Feature>();
	private final Map<Object, View> views = new IdentityHashMap<Object, View>();
	private final Map<ProgramNodeContribution, Node> nodes = new IdentityHashMap<ProgramNodeContribution, Node>();
	private final Node program = new Node(null, null);
	private final URCapAPI api;
	private final InstallationNodeContribution installation;
	private final Contribution daemonContribution = new Contribution();
	private Node pendingNode;
	private View openView;
	private Pending pending;
	private JDialog shownDialog;
	private StringBuilder out = new StringBuilder();

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: PolyScope <file.urcap>");
			System.exit(2);
		}
		File urcap = new File(args[0]);
		String activatorName;
		try (JarFile jar = new JarFile(urcap)) {
			activatorName = jar.getManifest().getMainAttributes().getValue("Bundle-Activator");
		}
		ClassLoader loader = new URLClassLoader(new URL[]{urcap.toURI().toURL()}, PolyScope.class.getClassLoader());
		PolyScope polyScope = new PolyScope((BundleActivator) loader.loadClass(activatorName).newInstance());
		System.out.print(polyScope.takeOutput());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			System.out.println("> " + line);
			System.out.print(polyScope.run(line));
		}
		polyScope.daemon.stop();
		System.exit(0);
	}

	public PolyScope(BundleActivator activator) throws Exception {
		if (robot == null) robot = new Robot(ROBOT_PORT);
		if (current != null) current.shutdown();
		current = this;
		daemon = new Daemon(robot);
		api = newApi();
		URCapAPIFacade.setURCapAPI(api);
		// Stands in for an OSGi BundleContext that accepts only registerService. The first
		// argument must be a Class or a single class name, and the properties argument is dropped.
		// The call returns null where OSGi returns a ServiceRegistration, and every other
		// BundleContext method throws UnsupportedOperationException.
		activator.start((BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[]{BundleContext.class},
				(proxy, method, args) -> {
					if (!method.getName().equals("registerService")) throw new UnsupportedOperationException(method.getName());
					Class<?> type = args[0] instanceof Class ? (Class<?>) args[0] : Class.forName((String) args[0]);
					List<Object> list = services.get(type);
					if (list == null) services.put(type, list = new ArrayList<Object>());
					list.add(args[1]);
					say("registered " + type.getSimpleName() + ": " + args[1].getClass().getName());
					return null;
				}));
		for (Object service : registered(DaemonService.class)) ((DaemonService) service).init(daemonContribution);
		InstallationNodeService installationService = (InstallationNodeService) registered(InstallationNodeService.class).get(0);
		// The installation node gets a new, empty Model every time. PolyScope restores a node's
		// data model from the saved installation, but this stub loads nothing and saves nothing.
		installation = installationService.createInstallationNode(api, new Model());
		views.put(installation, new View(installation, installationService.getHTML(), installationService.getTitle()));
	}

	public List<Object> registered(Class<?> type) {
		List<Object> list = services.get(type);
		return list == null ? new ArrayList<Object>() : list;
	}

	public Daemon getDaemon() {
		return daemon;
	}

	public static Robot getRobot() {
		return robot;
	}

	public void shutdown() {
		if (openView != null) run("close");
		daemon.stop();
	}

	private void say(String line) {
		out.append(line).append('\n');
	}

	private String takeOutput() {
		String text = out.toString();
		out = new StringBuilder();
		return text;
	}

	/** Runs one typed command and returns what it shows. */
	public String run(String line) {
		String[] words = line.trim().split("\\s+", 2);
		String rest = words.length > 1 ? words[1].trim() : "";
		try {
			switch (words[0]) {
				case "nodes": listNodes(); break;
				case "open": open(rest); break;
				case "view": requireView().print(); break;
				case "click": requireView().click(rest); break;
				case "type": {
					String[] idText = (rest + " ").split(" ", 2);
					requireView().type(idText[0], idText[1].trim());
					break;
				}
				case "select": {
					String[] idItem = rest.split(" ", 2);
					requireView().select(idItem[0], idItem.length > 1 ? idItem[1] : "");
					break;
				}
				case "close":
					requireView();
					View closing = openView;
					openView = null;
					onEdt(() -> closing.close());
					break;
				case "tree": printTree(program, 0, new int[]{0}); break;
				case "script": say(script()); break;
				case "answer": answer(rest); break;
				case "wait":
					Thread.sleep((long) (Double.parseDouble(rest) * 1000));
					EventQueue.invokeAndWait(() -> { });
					break;
				case "sensor": {
					String[] ipFamily = rest.split("\\s+");
					daemon.addSensor(ipFamily[0], ipFamily[1]);
					break;
				}
				case "robot": robot.setPose(numbers(rest, 6)); break;
				case "feature": addFeature(rest); break;
				case "daemon":
					if (!rest.equals("stop")) throw new IllegalArgumentException("daemon stop");
					daemon.stop();
					daemonContribution.state = DaemonContribution.State.ERROR;
					break;
				case "":
					break;
				default: say("unknown command: " + words[0]);
			}
		} catch (Exception e) {
			say("error: " + e);
		}
		return takeOutput();
	}

	private View requireView() {
		if (openView == null) throw new IllegalStateException("no view is open");
		return openView;
	}


	// ---------------- program nodes and tree ----------------

	private void listNodes() {
		for (Object o : registered(ProgramNodeService.class)) {
			ProgramNodeService s = (ProgramNodeService) o;
			say(s.getId() + " \"" + s.getTitle() + "\" deprecated=" + s.isDeprecated() + " children=" + s.isChildrenAllowed()
					+ " insertable=" + !(s instanceof NonUserInsertable));
		}
	}

	private void open(String what) throws Exception {
		if (openView != null) run("close");
		if (what.equals("installation")) {
			openView = views.get(installation);
		} else {
			String[] words = what.split("\\s+");
			ProgramNodeService service = null;
			for (Object o : registered(ProgramNodeService.class)) {
				if (((ProgramNodeService) o).getId().equals(words[0])) service = (ProgramNodeService) o;
			}
			if (service == null) throw new IllegalArgumentException("no program node " + words[0]);
			Node parent = program;
			if (words.length == 3 && words[1].equals("under")) parent = numbered(Integer.parseInt(words[2]));
			if (parent != program && (parent.service == null || !parent.service.isChildrenAllowed())) throw new TreeStructureException("node " + words[2] + " takes no children");
			final ProgramNodeService nodeService = service;
			Node node = new Node(service, null);
			parent.children.add(node);
			pendingNode = node;
			onEdt(() -> {
				// Each program node also starts from a new, empty Model, unlike PolyScope, which
				// gives a node the data model saved with a loaded program.
				node.contribution = nodeService.createNode(api, new Model());
				nodes.put(node.contribution, node);
			});
			pendingNode = null;
			views.put(node.contribution, new View(node.contribution, service.getHTML(), service.getId()));
			openView = views.get(node.contribution);
		}
		View view = openView;
		say("opened " + view.name);
		onEdt(() -> view.open());
	}

	private Node numbered(int number) {
		List<Node> all = new ArrayList<Node>();
		program.collect(all);
		if (number < 1 || number > all.size()) throw new IllegalArgumentException("no node " + number);
		return all.get(number - 1);
	}

	private void printTree(Node node, int depth, int[] number) {
		for (TreeNode treeNode : node.children) {
			Node child = (Node) treeNode;
			char[] indent = new char[depth * 2];
			Arrays.fill(indent, ' ');
			String state = child.contribution == null ? "" : child.contribution.isDefined() ? " (defined)" : " (undefined)";
			say(++number[0] + " " + new String(indent) + child.title() + state);
			printTree(child, depth + 1, number);
		}
	}

	public String script() throws Exception {
		Writer writer = new Writer();
		onEdt(() -> {
			installation.generateScript(writer);
			writer.node = program;
			writer.writeChildren();
		});
		return writer.script.toString();
	}

	class Node implements TreeNode, CommentNode {
		final ProgramNodeService service;
		ProgramNodeContribution contribution;
		String comment;
		final List<TreeNode> children = new ArrayList<TreeNode>();

		Node(ProgramNodeService service, String comment) {
			this.service = service;
			this.comment = comment;
		}

		String title() {
			return contribution != null ? contribution.getTitle() : "Comment: " + comment;
		}

		void collect(List<Node> all) {
			for (TreeNode child : children) {
				all.add((Node) child);
				((Node) child).collect(all);
			}
		}

		public TreeNode addChild(ProgramNode programNode) throws TreeStructureException {
			if (service != null && !service.isChildrenAllowed()) throw new TreeStructureException(service.getId() + " takes no children");
			if (!(programNode instanceof Node)) throw new TreeStructureException("not a program node of this program");
			children.add((Node) programNode);
			return (Node) programNode;
		}

		public List<TreeNode> getChildren() {
			return children;
		}

		public ProgramNode getProgramNode() {
			return this;
		}

		public CommentNode setComment(String comment) {
			this.comment = comment;
			return this;
		}
	}

	class Writer implements ScriptWriter {
		final StringBuilder script = new StringBuilder();
		Node node;
		int indent;

		public void appendLine(String line) {
			for (int i = 0; i < indent; i++) script.append("  ");
			script.append(line).append('\n');
		}

		public void assign(String variableName, String expression) {
			appendLine(variableName + " = " + expression);
		}

		public void assign(GlobalVariable variable, String expression) {
			assign(variable.toString(), expression);
		}

		private void open(String line) {
			appendLine(line);
			indent++;
		}

		public void ifCondition(String expression) { open("if " + expression + ":"); }

		public void ifNotCondition(String expression) { open("if not " + expression + ":"); }

		public void elseIfCondition(String expression) {
			indent--;
			open("elif " + expression + ":");
		}

		public void elseCondition() {
			indent--;
			open("else:");
		}

		public void whileCondition(String expression) { open("while " + expression + ":"); }

		public void end() {
			indent--;
			appendLine("end");
		}

		public void writeChildren() {
			Node parent = node;
			for (TreeNode child : parent.children) {
				node = (Node) child;
				if (node.contribution != null) node.contribution.generateScript(this);
				else appendLine("# " + node.comment);
			}
			node = parent;
		}
	}

	// ---------------- the host's API ----------------

	private URCapAPI newApi() {
		FeatureModel featureModel = new FeatureModel() {
			public Collection<Feature> getGeomFeatures() {
				return new ArrayList<Feature>(features);
			}

			public Collection<Feature> getGeomFeatures(Filter<Feature> filter) {
				List<Feature> list = new ArrayList<Feature>();
				for (Feature feature : features) if (filter.accept(feature)) list.add(feature);
				return list;
			}
		};
		ProgramModel programModel = new ProgramModel() {
			public com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory getProgramNodeFactory() {
				// Every node this factory makes is a comment node with an empty comment and no
				// service. The real program node factory builds other built-in nodes and URCap
				// nodes as well.
				return () -> new Node(null, "");
			}

			public TreeNode getRootTreeNode(ProgramNodeContribution contribution) {
				Node node = nodes.get(contribution);
				return node != null ? node : pendingNode;
			}
		};
		return new URCapAPI() {
			public com.ur.urcap.api.domain.ProgramAPIProvider getProgramAPIProvider() {
				return () -> () -> featureModel;
			}

			public Object getInstallationNode(Class<?> type) {
				return type.isInstance(installation) ? installation : null;
			}

			public ProgramModel getProgramModel() {
				return programModel;
			}

			public com.ur.urcap.api.domain.variable.VariableModel getVariableModel() {
				return () -> name -> {
					if (name == null || !name.matches("[a-zA-Z][a-zA-Z0-9_]*")) throw new VariableException("Illegal variable name: " + name);
					return new GlobalVariable() {
						public String toString() {
							return name;
						}
					};
				};
			}

			public com.ur.urcap.api.domain.SoftwareVersion getSoftwareVersion() {
				return () -> 5;
			}
		};
	}

	private static double[] numbers(String text, int count) {
		String[] parts = text.replace(",", " ").trim().split("\\s+");
		if (parts.length != count) throw new IllegalArgumentException("expected " + count + " numbers: " + text);
		double[] values = new double[count];
		for (int i = 0; i < count; i++) values[i] = Double.parseDouble(parts[i]);
		return values;
	}

	static class PoseValue implements Pose {
		final double[] values;

		PoseValue(String text) {
			values = numbers(text, 6);
		}

		public String toString() {
			double[] v = values;
			return "p[" + v[0] + ", " + v[1] + ", " + v[2] + ", " + v[3] + ", " + v[4] + ", " + v[5] + "]";
		}
	}

	static class Point implements Feature {
		final String name;
		final Pose pose;

		Point(String name, Pose pose) {
			this.name = name;
			this.pose = pose;
		}

		public String getName() { return name; }

		public Pose getPose() { return pose; }
	}

	static class Line extends Point implements FeatureLine {
		final Point point2;

		Line(String name, Pose pose1, Pose pose2) {
			super(name, pose1);
			point2 = new Point(name + "_p2", pose2);
		}

		public Feature getPoint1() { return new Point(name + "_p1", pose); }

		public Feature getPoint2() { return point2; }
	}

	private void addFeature(String text) {
		String name = text.split("\\s+")[0];
		List<Pose> poses = new ArrayList<Pose>();
		for (Matcher m = POSE.matcher(text); m.find(); ) poses.add(new PoseValue(m.group(1)));
		if (poses.isEmpty() || poses.size() > 2) throw new IllegalArgumentException("feature <name> <pose> [<pose>]");
		features.add(poses.size() == 1 ? new Point(name, poses.get(0)) : new Line(name, poses.get(0), poses.get(1)));
	}

	/**
	 * Holds values in a plain map for this run only. Unlike PolyScope's data model, nothing here
	 * is written to a program or installation file, so a new host starts with no stored values.
	 */
	public static class Model implements DataModel {
		private final Map<String, Object> values = new HashMap<String, Object>();

		private <T> T get(String key, T defaultValue, Class<T> type) {
			Object value = values.get(key);
			return type.isInstance(value) ? type.cast(value) : defaultValue;
		}

		public void set(String key, boolean value) { values.put(key, value); }
		public void set(String key, int value) { values.put(key, value); }
		public void set(String key, double value) { values.put(key, value); }
		public void set(String key, String value) { values.put(key, value); }
		public void set(String key, GlobalVariable value) { values.put(key, value); }
		public boolean get(String key, boolean defaultValue) { return get(key, defaultValue, Boolean.class); }
		public int get(String key, int defaultValue) { return get(key, defaultValue, Integer.class); }
		public double get(String key, double defaultValue) { return get(key, defaultValue, Double.class); }
		public String get(String key, String defaultValue) { return get(key, defaultValue, String.class); }
		public GlobalVariable get(String key, GlobalVariable defaultValue) { return get(key, defaultValue, GlobalVariable.class); }
		public boolean isSet(String key) { return values.containsKey(key); }
		public boolean remove(String key) { return values.remove(key) != null; }
	}

	// starts and stops the daemon stand-in in place of the URCap's daemon executable
	class Contribution implements DaemonContribution {
		DaemonContribution.State state = State.STOPPED;

		// the daemon's files are not needed: standin.Daemon stands in for its executable
		public void installResource(URL url) { }

		public void start() {
			try {
				daemon.start(DAEMON_PORT);
				state = State.RUNNING;
			} catch (Exception e) {
				state = State.ERROR;
				say("daemon did not start: " + e);
			}
		}

		public void stop() {
			daemon.stop();
			state = State.STOPPED;
		}

		public State getState() { return state; }
	}
	// ---------------- the event thread and dialogs ----------------

	interface Task {
		void run() throws Exception;
	}

	static class Pending {
		volatile boolean done;
		volatile Throwable error;
	}

	// Runs a task on the AWT event thread, as PolyScope does, until it ends or opens a dialog
	private void onEdt(Task task) throws InterruptedException {
		Pending p = new Pending();
		pending = p;
		EventQueue.invokeLater(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				p.error = t instanceof InvocationTargetException ? t.getCause() : t;
			} finally {
				p.done = true;
			}
		});
		awaitPending();
	}

	private void awaitPending() throws InterruptedException {
		Pending p = pending;
		long end = System.currentTimeMillis() + 60000;
		while (p != null && !p.done) {
			JDialog dialog = showingDialog();
			if (dialog != null && dialog != shownDialog) {
				shownDialog = dialog;
				say(describe(dialog));
				return;
			}
			if (System.currentTimeMillis() > end) {
				say("still running");
				return;
			}
			Thread.sleep(20);
		}
		if (p != null && p.error != null) say("exception: " + p.error);
		pending = null;
	}

	private static JDialog showingDialog() {
		JDialog showing = null;
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) showing = (JDialog) window;
		}
		return showing;
	}

	private static void components(Container container, List<Component> all) {
		for (Component component : container.getComponents()) {
			all.add(component);
			if (component instanceof Container) components((Container) component, all);
		}
	}

	private static String describe(JDialog dialog) {
		List<Component> all = new ArrayList<Component>();
		components(dialog.getContentPane(), all);
		String message = "";
		List<String> buttons = new ArrayList<String>();
		for (Component component : all) {
			if (component instanceof JOptionPane) message = String.valueOf(((JOptionPane) component).getMessage()).replace('\n', ' ');
			if (component instanceof JButton) buttons.add(((JButton) component).getText());
		}
		return "dialog " + dialog.getTitle() + ": " + message + " " + buttons;
	}

	private void answer(String text) throws Exception {
		JDialog dialog = showingDialog();
		if (dialog == null) throw new IllegalStateException("no dialog is open");
		List<Component> all = new ArrayList<Component>();
		components(dialog.getContentPane(), all);
		for (Component component : all) {
			if (component instanceof JButton && ((JButton) component).getText().equals(text)) {
				EventQueue.invokeLater(((JButton) component)::doClick);
				while (dialog.isShowing()) Thread.sleep(20);
				shownDialog = null;
				awaitPending();
				return;
			}
		}
		throw new IllegalArgumentException("no button " + text + " in " + describe(dialog));
	}

	// ---------------- views ----------------

	private static String id(AccessibleObject element) {
		for (Annotation a : element.getAnnotations()) {
			String id = id(a);
			if (id != null) return id;
		}
		return null;
	}

	private static String id(Annotation a) {
		if (a instanceof Input) return ((Input) a).id();
		if (a instanceof Label) return ((Label) a).id();
		if (a instanceof Select) return ((Select) a).id();
		if (a instanceof Div) return ((Div) a).id();
		if (a instanceof Img) return ((Img) a).id();
		if (a instanceof Touch) return ((Touch) a).id();
		return null;
	}

	class View {
		final Object contribution;
		final String name;
		final Map<String, String> kinds = new HashMap<String, String>();
		final Map<String, Widget> widgets = new LinkedHashMap<String, Widget>();
		final Map<String, List<Method>> handlers = new HashMap<String, List<Method>>();

		View(Object contribution, InputStream html, String name) throws Exception {
			this.contribution = contribution;
			this.name = name;
			if (html == null) throw new IllegalStateException(name + ": its HTML view is missing");
			String text = new Scanner(html, "UTF-8").useDelimiter("\\A").next();
			for (Matcher m = ELEMENT.matcher(text); m.find(); ) {
				Matcher id = ID.matcher(m.group(2));
				Matcher type = TYPE.matcher(m.group(2));
				String kind = m.group(1).toLowerCase();
				if (kind.equals("input")) kind = !type.find() ? "text" : type.group(1).matches("button|submit") ? "button" : type.group(1).equals("checkbox") ? "checkbox" : "text";
				if (id.find()) kinds.put(id.group(1), kind);
			}
			for (Field field : contribution.getClass().getDeclaredFields()) {
				String id = id(field);
				if (id == null) continue;
				field.setAccessible(true);
				field.set(contribution, widget(id));
			}
			for (Method method : contribution.getClass().getDeclaredMethods()) {
				for (Annotation a : method.getAnnotations()) {
					String id = id(a);
					if (id == null) continue;
					widget(id);
					method.setAccessible(true);
					String key = a.annotationType().getSimpleName() + ":" + id;
					if (!handlers.containsKey(key)) handlers.put(key, new ArrayList<Method>());
					handlers.get(key).add(method);
				}
			}
		}

		Widget widget(String id) {
			Widget widget = widgets.get(id);
			if (widget == null) {
				String kind = kinds.get(id);
				if (kind == null) throw new IllegalStateException(name + ": no element with id '" + id + "' in its HTML");
				widgets.put(id, widget = new Widget(id, kind));
			}
			return widget;
		}

		void open() {
			if (contribution instanceof InstallationNodeContribution) ((InstallationNodeContribution) contribution).openView();
			else ((ProgramNodeContribution) contribution).openView();
		}

		void close() {
			if (contribution instanceof InstallationNodeContribution) ((InstallationNodeContribution) contribution).closeView();
			else ((ProgramNodeContribution) contribution).closeView();
		}

		private void fire(String annotation, String id, Object... events) throws Exception {
			List<Method> methods = handlers.get(annotation + ":" + id);
			if (methods == null) return;
			for (Object event : events) for (Method method : methods) method.invoke(contribution, event);
		}

		private Widget target(String id, String kind) {
			Widget widget = widgets.get(id);
			if (widget == null) throw new IllegalArgumentException("no element " + id + " in this view");
			if (!kind.contains(widget.kind)) throw new IllegalArgumentException(id + " is a " + widget.kind);
			if (!widget.swing.isVisible() || !widget.swing.isEnabled()) {
				throw new IllegalStateException(id + " is " + (widget.swing.isVisible() ? "disabled" : "hidden"));
			}
			return widget;
		}

		void click(String id) throws Exception {
			Widget widget = target(id, "button checkbox label");
			if (widget.kind.equals("button")) {
				onEdt(() -> fire("Input", id, input(InputEvent.EventType.ON_PRESSED), input(InputEvent.EventType.ON_RELEASED),
						input(InputEvent.EventType.ON_CHANGE)));
			} else if (widget.kind.equals("checkbox")) {
				onEdt(() -> {
					widget.setSelected(!widget.isSelected());
					fire("Input", id, input(InputEvent.EventType.ON_CHANGE));
				});
			} else {
				onEdt(() -> fire("Touch", id, touch(TouchEvent.EventType.ON_PRESSED), touch(TouchEvent.EventType.ON_RELEASED)));
			}
		}

		void type(String id, String text) throws Exception {
			Widget widget = target(id, "text");
			onEdt(() -> {
				widget.setText(text);
				fire("Input", id, input(InputEvent.EventType.ON_CHANGE));
			});
		}

		void select(String id, String item) throws Exception {
			Widget widget = target(id, "select");
			JComboBox<?> combo = (JComboBox<?>) widget.swing;
			int index = -1;
			for (int i = 0; i < combo.getItemCount(); i++) if (String.valueOf(combo.getItemAt(i)).equals(item)) index = i;
			if (index < 0) throw new IllegalArgumentException("no item " + item + " in " + id);
			final int selected = index;
			onEdt(() -> {
				combo.setSelectedIndex(selected);
				SelectEvent event = () -> SelectEvent.EventType.ON_SELECT;
				fire("Select", id, event);
			});
		}

		void print() throws Exception {
			EventQueue.invokeAndWait(() -> {
				for (Widget widget : widgets.values()) say(widget.describe());
			});
		}
	}

	private static InputEvent input(InputEvent.EventType type) {
		return () -> type;
	}

	private static TouchEvent touch(TouchEvent.EventType type) {
		return () -> type;
	}

	// A bound element, backed by the Swing widget that PolyScope shows for it
	static class Widget implements DivComponent, ImgComponent, InputButton, InputCheckBox, InputTextField, LabelComponent, SelectDropDownList {
		final String id, kind;
		final JComponent swing;

		Widget(String id, String kind) {
			this.id = id;
			this.kind = kind;
			switch (kind) {
				case "button": swing = new JButton(); break;
				case "checkbox": swing = new JCheckBox(); break;
				case "text": swing = new JTextField(); break;
				case "select": swing = new JComboBox<Object>(); break;
				case "div": swing = new JPanel(); break;
				default: swing = new JLabel();
			}
		}

		private <T> T as(Class<T> type) {
			if (!type.isInstance(swing)) throw new UnsupportedOperationException(id + " is a " + kind);
			return type.cast(swing);
		}

		@SuppressWarnings("unchecked")
		private JComboBox<Object> combo() {
			return as(JComboBox.class);
		}

		public void setText(String text) {
			if (swing instanceof JLabel) ((JLabel) swing).setText(text);
			else if (swing instanceof JTextField) ((JTextField) swing).setText(text);
			else as(javax.swing.AbstractButton.class).setText(text);
		}

		public String getText() {
			if (swing instanceof JLabel) return ((JLabel) swing).getText();
			if (swing instanceof JTextField) return ((JTextField) swing).getText();
			return as(javax.swing.AbstractButton.class).getText();
		}

		public void setImage(Image image) { as(JLabel.class).setIcon(image == null ? null : new ImageIcon(image)); }
		public void setVisible(boolean visible) { swing.setVisible(visible); }
		public void setEnabled(boolean enabled) { swing.setEnabled(enabled); }
		public boolean isEnabled() { return swing.isEnabled(); }
		public boolean isSelected() { return as(JCheckBox.class).isSelected(); }
		public void setSelected(boolean selected) { as(JCheckBox.class).setSelected(selected); }
		public void addItem(Object item) { combo().addItem(item); }
		public void removeAllItems() { combo().removeAllItems(); }
		public void selectItem(Object item) { combo().setSelectedItem(item); }
		public void selectItemAtIndex(int index) { combo().setSelectedIndex(index); }
		public Object getSelectedItem() { return combo().getSelectedItem(); }
		public int getSelectedIndex() { return combo().getSelectedIndex(); }

		String describe() {
			StringBuilder line = new StringBuilder(id + " " + kind);
			if (!swing.isVisible()) line.append(" hidden");
			if (!swing.isEnabled()) line.append(" disabled");
			if (!kind.matches("div|select") && getText() != null && !getText().isEmpty()) line.append(" \"").append(getText()).append('"');
			if (swing instanceof JComboBox) {
				List<Object> items = new ArrayList<Object>();
				for (int i = 0; i < combo().getItemCount(); i++) items.add(combo().getItemAt(i));
				line.append(" items=").append(items).append(" selected=").append(getSelectedItem());
			}
			if (swing instanceof JCheckBox) line.append(isSelected() ? " checked" : " unchecked");
			if (swing instanceof JLabel && ((JLabel) swing).getIcon() != null) {
				line.append(" image=").append(((JLabel) swing).getIcon().getIconWidth()).append('x').append(((JLabel) swing).getIcon().getIconHeight());
			}
			return line.toString();
		}
	}
}
