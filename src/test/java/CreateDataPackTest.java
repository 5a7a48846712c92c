/*
 * Tests the CreateDataPack program end to end: each test builds a pack folder in a temporary
 * directory, runs the program as a separate Java process inside it, and checks the console output
 * and any .gmsdp.bin file written. The success test signs with a freshly generated RSA key and
 * checks the signature with the public exponent. The failure test removes one input per folder and
 * expects a message and no pack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateDataPackTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Tiny arrays that begin like PNG and JPEG data; the pack must embed them as Base64, while the
     * text bytes must not appear.
     */
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 1, 2 };
    private static final byte[] JPG = { (byte) 0xFF, (byte) 0xD8, 3, 4 };
    private static final byte[] TXT = "not a picture".getBytes(StandardCharsets.UTF_8);

    @Test
    public void createsSignedPackWithAllPictures() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps generation quick; the modulus goes into publickey.txt and the
        // private exponent into privatekey.txt, as decimal text.
        generator.initialize(1024);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        File dir = pack(temp.newFolder(), key.getModulus().toString(), key.getPrivateExponent().toString());

        String output = run(dir);

        assertTrue(output, output.contains("Pack created in Trees_v1.0.gmsdp.bin"));
        String content = new String(Files.readAllBytes(new File(dir, "Trees_v1.0.gmsdp.bin").toPath()), StandardCharsets.UTF_8);
        // The pack is the JSON text followed directly by the signature digits, so the last closing
        // brace splits the two.
        String json = content.substring(0, content.lastIndexOf('}') + 1);
        String signature = content.substring(json.length());
        assertTrue(json, json.contains("{\"elm\": 2}]," + "\n\t\"images\": {"));
        assertTrue(json, json.endsWith("\n\t}\n}"));
        assertTrue(json.contains("\"cover.png\" : \"" + Base64.getEncoder().encodeToString(PNG) + "\""));
        assertTrue(json.contains("\"leaf.jpg\" : \"" + Base64.getEncoder().encodeToString(JPG) + "\""));
        assertFalse(json.contains("notes.txt"));
        assertFalse(json.contains(Base64.getEncoder().encodeToString(TXT)));
        // The signed value is the String hash of the JSON with tabs and line breaks removed,
        // masked to a non-negative int; raising the signature to the public exponent modulo the
        // modulus must give it back.
        int hash = json.replaceAll("[\t\r\n]", "").hashCode() & 0x7fffffff;
        assertEquals(BigInteger.valueOf(hash), new BigInteger(signature).modPow(key.getPublicExponent(), key.getModulus()));
    }

    @Test
    public void reportsEachMissingInputAndWritesNoPack() throws Exception {
        // Each folder starts complete and then loses exactly one input, so each run checks one
        // message.
        File noJson = pack(temp.newFolder(), "3233", "2753");
        new File(noJson, "pack.json").delete();
        File twoJson = pack(temp.newFolder(), "3233", "2753");
        write(new File(twoJson, "other.json"), "{}".getBytes(StandardCharsets.UTF_8));
        File noPublicKey = pack(temp.newFolder(), "3233", "2753");
        new File(noPublicKey, "publickey.txt").delete();
        File noPrivateKey = pack(temp.newFolder(), "3233", "2753");
        new File(noPrivateKey, "privatekey.txt").delete();
        File noImages = pack(temp.newFolder(), "3233", "2753");
        // Renaming keeps the pictures on disk under another folder name, so the check is on the
        // folder name itself.
        new File(noImages, "images").renameTo(new File(noImages, "pictures"));

        assertMessage(noJson, "JSON file missing!");
        assertMessage(twoJson, "Too many JSON files! There must be only one.");
        assertMessage(noPublicKey, "Public key missing!");
        assertMessage(noPrivateKey, "Private key missing!");
        assertMessage(noImages, "Images missing!");
    }

    private void assertMessage(File dir, String message) throws Exception {
        String output = run(dir);
        assertTrue(output, output.contains(message));
        // Zero files ending in .gmsdp.bin shows that a failed check wrote no pack.
        assertEquals(0, dir.list((d, name) -> name.endsWith(".gmsdp.bin")).length);
    }

    private static File pack(File dir, String publicKey, String privateKey) throws IOException {
        write(new File(dir, "pack.json"), ("{\"packName\": \"Trees\", \"versionName\": \"1.0\",\n"
                + "\"items\": [{\"oak\": 1}, {\"elm\": 2}]\n}\n").getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "publickey.txt"), publicKey.getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "privatekey.txt"), privateKey.getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "images/cover.png"), PNG);
        write(new File(dir, "images/leaves/leaf.jpg"), JPG);
        write(new File(dir, "images/leaves/notes.txt"), TXT);
        return dir;
    }

    private static void write(File file, byte[] data) throws IOException {
        // Creates nested parents such as images/leaves before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    //Run the program as the user does, in the pack folder
    private static String run(File dir) throws Exception {
        // Reuses this JVM and class path so the program class built with the tests is found.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Errors are merged into the captured output, and the working directory is the pack
        // folder.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "CreateDataPack")
                .directory(dir).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        // The \A delimiter returns the whole stream as one token, and no output gives an empty
        // string; reading before waitFor drains the pipe.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String output = scanner.hasNext() ? scanner.next() : "";
        process.waitFor();
        return output;
    }
}
