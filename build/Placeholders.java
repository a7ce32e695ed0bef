/*
 * Reads R.java as plain text, takes the field names of its drawable and raw classes, and writes
 * one generated PNG for each drawable name and one 800-sample silent WAV for each raw name,
 * replacing any file already there. draw picks the picture from the name alone. Word boxes go
 * through box, and everything else is painted on a 32 by 32 canvas. box and draw both get their
 * Graphics2D from graphics, and silence builds each WAV byte by byte through le.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder art and sound: one PNG under each drawable name and one short silent WAV
 * under each raw name that R.java lists. Run from the project root: java build/Placeholders.java
 *
 * The colour tells the kind: map tiles earthy green, characters orange circles (the player's
 * blue, bosses their own colour) with a dot on the side they face, items gold (grey when
 * unavailable), emotions pink, numbers a coloured square with the digit, buttons light pink with
 * the word of what they do (grey when unavailable, yellow when blinking), messages pale yellow with
 * their word, arrows yellow triangles, shadows and overlays see-through, backgrounds near white,
 * other effects violet.
 */
public class Placeholders {

	static final Color INK = new Color(0x202020);

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String r = Files.readString(Path.of("src/main/java/com/lornelix/bosshunt/R.java"));
		Files.createDirectories(Path.of("src/main/res/drawable"));
		Files.createDirectories(Path.of("src/main/res/raw"));
		for (String name : names(r, "drawable")) {
			ImageIO.write(draw(name), "png", new File("src/main/res/drawable/" + name + ".png"));
		}
		for (String name : names(r, "raw")) {
			Files.write(Path.of("src/main/res/raw/" + name + ".wav"), silence(800));
		}
	}

	static List<String> names(String r, String type) {
		// Takes the text from the class header to the first closing brace after it, so the field
		// list must hold no braces. If the class is missing, indexOf gives -1 and substring
		// throws.
		String body = r.substring(r.indexOf("class " + type + " {"));
		body = body.substring(0, body.indexOf('}'));
		List<String> list = new ArrayList<>();
		// Matches only fields written with no space before the equals sign; for example, int
		// c_hero20=1 gives c_hero20.
		Matcher m = Pattern.compile("int (\\w+)=").matcher(body);
		while (m.find()) list.add(m.group(1));
		return list;
	}

	/**
	 * Each test below returns or paints as soon as it matches, so their order decides the picture:
	 * tap_button becomes a button, not a message, because the button test comes first.
	 */
	static BufferedImage draw(String n) {
		// The last character is the digit, so timer_orange_7 is orange with a white 7; number_gray
		// names none of the three colours and so gets grey.
		if (n.matches("(number_gray|timer_green|timer_orange|timer_red)_\\d")) {
			Color c = n.contains("green") ? new Color(0x2E9E44) : n.contains("orange") ? new Color(0xF08A1C)
					: n.contains("red") ? new Color(0xD62828) : new Color(0x808080);
			return box(32, 32, c, n.substring(n.length() - 1), Color.WHITE);
		}
		if (n.matches("button_.*|.*_button\\d?|select_player.*|mode_.*|wipe_out\\d?|fire.*|info.*|new_game|load_game|settings|about_game")) {
			Color c = n.contains("unavailable") ? new Color(0xCCCCCC) : n.contains("blink") ? new Color(0xFFF07A)
					: n.equals("wipe_out2") ? new Color(0xFFD966) : new Color(0xFFB3C9);
			return box(112, 44, c, buttonWord(n), n.contains("unavailable") ? Color.GRAY : INK);
		}
		if (n.startsWith("e_")) {
			return box(40, 40, new Color(0xF58CC8), n.substring(2).replaceAll("\\d", ""), INK);
		}
		if (n.matches("(shoot_|trouble|clear|failed|jam|timer_plus|tap|run|rub|here|loading|congrats|mission|stage_title|tshirt|card|panda|target_options).*|splash.*")) {
			// Trailing digits are dropped and underscores become spaces, so stage_title2 shows
			// STAGE TITLE.
			String word = n.startsWith("splash") ? "BOSS HUNT" : n.replaceAll("\\d+$", "").replace('_', ' ').toUpperCase();
			// timer_plus is ten characters long, so timer_plus5 shows +5.
			if (n.startsWith("timer_plus")) word = "+" + n.substring(10);
			boolean big = n.matches("failed_\\d|congrats.*|splash.*");
			return box(big ? 180 : 128, big ? 240 : 40, n.startsWith("card") ? new Color(0xFFE9A0) : new Color(0xFFF4B0), word, INK);
		}
		if (n.matches("background.*|message_box.*|corner_box|settings_explanation|cross_wood_bar|difficulty_seekbar")) {
			return box(64, 64, new Color(0xF5F0E1), null, INK);
		}
		// A new ARGB image starts fully transparent, so any branch that paints nothing leaves a
		// clear image.
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(img);
		// Hashes the name without its trailing digits, so c_hero20 and c_hero21 share a colour;
		// floorMod keeps the value in 0..999 even when hashCode is negative.
		int h = Math.floorMod(n.replaceAll("\\d+$", "").hashCode(), 1000);
		// This test must come before the contains test below, which would otherwise tint this name
		// orange.
		if (n.equals("c_transparent")) {
			// stays fully transparent
		} else if (n.contains("transparent")) {
			g.setColor(new Color(255, 140, 0, 110));
			g.fillRect(0, 0, 32, 32);
		} else if (n.contains("shadow")) {
			g.setColor(new Color(0, 0, 0, 90));
			g.fillOval(2, 20, 28, 10);
		} else if (n.matches("arrow_.*|bullet_mini_.*|selection_arrow")) {
			g.setColor(n.startsWith("bullet") ? new Color(0x404040) : new Color(0xFFD000));
			// Takes the text after the last underscore, except down_right, which holds one itself;
			// selection_arrow gives arrow and so takes the downward default.
			String d = n.endsWith("down_right") ? "down_right" : n.replaceAll(".*_", "");
			int[][] t = d.equals("up") ? new int[][] {{16, 30, 2}, {2, 30, 30}} : d.equals("left") ? new int[][] {{2, 30, 30}, {16, 2, 30}}
					: d.equals("right") ? new int[][] {{30, 2, 2}, {16, 2, 30}} : d.equals("down_right") ? new int[][] {{30, 30, 6}, {30, 6, 30}}
					: new int[][] {{2, 30, 16}, {2, 2, 30}};
			g.fillPolygon(t[0], t[1], 3);
		} else if (n.startsWith("c_") || n.startsWith("monster")) {
			Color c = n.startsWith("c_dash") ? Color.getHSBColor(0.6f, 0.6f, 0.95f)
					: n.startsWith("c_boss_red") ? new Color(0xD62828) : n.startsWith("c_boss_green") ? new Color(0x2E9E44)
					: n.startsWith("c_boss_purple") ? new Color(0x7A3FB0) : Color.getHSBColor(0.05f + h % 7 / 100f, 0.7f, 0.8f + h % 5 / 30f);
			g.setColor(c);
			g.fillOval(3, 3, 26, 26);
			g.setColor(INK);
			g.setStroke(new BasicStroke(2));
			g.drawOval(3, 3, 26, 26);
			// Only names ending in a non-digit followed by two digits get a dot, so c_boss_red0,
			// with one digit, has none.
			if (n.matches("c_.*\\D\\d\\d")) {
				// direction digit (0 up, 1 right, 2 down, 3 left), then the walking frame
				int d = n.charAt(n.length() - 2) - '0', f = n.charAt(n.length() - 1) - '0' - 1;
				int[] dx = {0, 8, 0, -8}, dy = {-8, 0, 8, 0};
				// The dot sits 8 pixels from the centre towards the facing side and shifts
				// sideways by frame, along x when facing up or down and along y otherwise;
				// c_hero31 puts it at (4, 12). d % 4 keeps digits above 3 inside the arrays.
				g.fillOval(12 + dx[d % 4] + (d % 2 == 0 ? f * 3 : 0), 12 + dy[d % 4] + (d % 2 == 1 ? f * 3 : 0), 8, 8);
			}
		} else if (n.startsWith("item_")) {
			g.setColor(n.endsWith("_gray") ? new Color(0x9A9A9A) : new Color(0xF2C230));
			g.fillPolygon(new int[] {16, 30, 16, 2}, new int[] {2, 16, 30, 16}, 4);
		} else if (n.startsWith("m_") || n.matches("[a-z]+x\\d+y\\d+")) {
			g.setColor(n.equals("m_black") ? INK : n.equals("m_white") ? new Color(0xF4F4F4)
					: Color.getHSBColor(0.12f + h % 25 / 100f, 0.35f, 0.7f + h % 7 / 30f));
			g.fillRect(0, 0, 32, 32);
		} else if (n.equals("face_sample")) {
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(2));
			g.drawOval(4, 1, 24, 30);
		} else if (n.equals("scan_blood")) {
			g.setColor(new Color(200, 0, 0, 150));
			g.fillOval(18, 20, 8, 6);
		} else {
			g.setColor(Color.getHSBColor(0.72f + h % 8 / 100f, 0.5f, 0.85f));
			g.fillOval(2, 2, 28, 28);
		}
		g.dispose();
		return img;
	}

	static String buttonWord(String n) {
		if (n.startsWith("wipe_out")) return "START";
		if (n.startsWith("info")) return "INFO";
		if (n.endsWith("rabbit_unavailable")) return "???";
		if (n.equals("mode_lockon")) return "LOCK ON";
		if (n.startsWith("tap_button")) return "TAP";
		if (n.matches("twitter_button|facebook_button")) return "SHARE";
		// Strips the role words and any trailing number: select_player leaves an empty word shown
		// as PLAYER, new_game leaves new shown as NEW GAME, and button_settings2 gives SETTINGS.
		String w = n.replaceAll("button_|_button|select_player_?|mode_|_available|_unavailable|_game|\\d+$", "");
		return (w.isEmpty() ? "PLAYER" : w.equals("about") ? "ABOUT" : w.equals("new") ? "NEW GAME" : w).replace('_', ' ').toUpperCase();
	}

	/** A rounded box of the given colour with a dark border and, if any, the word centred on it. */
	static BufferedImage box(int w, int h, Color c, String word, Color ink) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(img);
		g.setColor(c);
		// Fill and outline both span x 1 to w - 2, because a drawn outline covers one pixel more
		// than its width.
		g.fillRoundRect(1, 1, w - 2, h - 2, 10, 10);
		g.setColor(INK);
		g.drawRoundRect(1, 1, w - 3, h - 3, 10, 10);
		if (word != null) {
			// Starts at three fifths of the height, at most 28, which gives 26 points for a
			// 44-high button.
			int size = Math.min(h * 3 / 5, 28);
			Font font;
			// The post-decrement builds each font at the size before the drop, so the font shrinks
			// a point at a time until the word fits in w - 8 or a 7-point font has been tried.
			do {
				font = new Font("DejaVu Sans", Font.BOLD, size--);
			} while (g.getFontMetrics(font).stringWidth(word) > w - 8 && size > 6);
			g.setFont(font);
			g.setColor(ink);
			var fm = g.getFontMetrics();
			g.drawString(word, (w - fm.stringWidth(word)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
		}
		g.dispose();
		return img;
	}

	static Graphics2D graphics(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	/** A mono 8-bit 8 kHz WAV holding the given count of silent samples. */
	static byte[] silence(int samples) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes());
		// The RIFF size counts the bytes after this field: 36 more header bytes plus the data, 836
		// for 800 samples.
		le(out, 36 + samples, 4);
		out.writeBytes("WAVEfmt ".getBytes());
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, 8000, 4);
		le(out, 8000, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.writeBytes("data".getBytes());
		le(out, samples, 4);
		// 8-bit PCM is unsigned, so 0x80 is the zero level.
		for (int i = 0; i < samples; i++) out.write(0x80);
		return out.toByteArray();
	}

	static void le(ByteArrayOutputStream out, int v, int bytes) {
		// Writes the lowest byte first: 8000 (0x1F40) becomes 0x40, 0x1F, 0x00, 0x00.
		for (int i = 0; i < bytes; i++) out.write(v >> (8 * i) & 0xFF);
	}
}
