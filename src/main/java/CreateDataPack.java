/*
 * Packs the single JSON file in the working directory into a signed data pack file. main reads
 * that JSON and two decimal numbers from publickey.txt and privatekey.txt, then getImages walks
 * the images directory and returns a Base64 "images" member, which is spliced in just before the
 * closing brace. The pack name and version are read from the spliced text to build the output
 * filename. A checksum of the text with tabs and line breaks removed is signed by encryptHashcode
 * and appended as decimal digits right after the JSON.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateDataPack {

    /**
     * Matches a whole file name with no whitespace that ends in one of the listed extensions, in
     * any letter case, so "Logo.PNG" matches and "my logo.png" does not.
     */
    private static final Pattern imagePattern = Pattern.compile("([^\\s]+(\\.(?i)(jpeg|jpg|png|gif|bmp))$)");

    public static void main(String[] args) {
        System.out.println("Creating data pack...");

        //Get JSON file
        final String[] extensions = new String[] { "json" };
        // Accepts any name ending in ".json" in the current working directory; exactly one such
        // file must exist or main stops.
        final FilenameFilter JSON_FILTER = new FilenameFilter() {
            @Override
            public boolean accept(final File dir,
                                  final String name) {
                for (final String ext : extensions) {
                    if (name.endsWith("." + ext)) {
                        return true;
                    }
                }

                return false;
            }
        };

        File[] jsonFiles = new File(".").listFiles(JSON_FILTER);

        if (jsonFiles.length == 0) {
            System.out.println("JSON file missing!");
            return;
        } else if (jsonFiles.length > 1) {
            System.out.println("Too many JSON files! There must be only one.");
            return;
        }

        String json = readFile(jsonFiles[0]);

        //Get public key
        BigInteger publicKey = null;
        try {
            // readNumber gives null for an empty file, so the BigInteger constructor throws and
            // this is reported as a missing key.
            String publicKeyString = readNumber(new File("publickey.txt"));
            publicKey = new BigInteger(publicKeyString);
        } catch (Exception ex) {
            System.out.println("Public key missing!");
        }

        //Get private key
        BigInteger privateKey = null;
        try {
            String privateKeyString = readNumber(new File("privatekey.txt"));
            privateKey = new BigInteger(privateKeyString);
        } catch (Exception ex) {
            System.out.println("Private key missing!");
        }

        //End program if keys are missing
        if (publicKey == null || privateKey == null) {
            return;
        }

        //Get images as Base64 string
        String images = getImages("images");
        if (images == null) {
            System.out.println("Images missing!");
            return;
        }

        try {
            //Add Base64string with images as last member, right after the last member before the closing }
            json = json.substring(0, json.lastIndexOf("}"));
            // The length after removing trailing whitespace marks the end of the last member, so
            // the comma follows "1" directly and the rebuilt text ends with the images member and
            // a new closing brace.
            int imagesIndex = json.replaceAll("\\s+$", "").length();
            json = json.substring(0, imagesIndex) + ",\n" + images + "\n}";

            //Load package name from JSON for filename
            int index = json.indexOf("\"packName\"") + 10;
            int start = json.indexOf("\"", index) + 1, end = json.indexOf("\"", start);
            String packName = json.substring(start, end);

            //Load package public version from JSON for filename
            index = json.indexOf("\"versionName\"") + 13;
            start = json.indexOf("\"", index) + 1;
            end = json.indexOf("\"", start);
            String packPublicVersion = json.substring(start, end);

            //Encrypt a hashcode of JSON package for integrity check
            String trimmed = json.replaceAll("\t", "").replaceAll("\r", "");
            trimmed = trimmed.replaceAll("\n", "");
            BigInteger signature = encryptHashcode(trimmed.hashCode(), publicKey, privateKey);

            //Add the encrypted hascode after JSON
            String content = json + signature.toString();

            //Create datapack file
            String filepath = packName + "_v" + packPublicVersion + ".gmsdp.bin";

            File file = new File(filepath);
            if (!file.exists()) {
                file.createNewFile();
            }

            //Write datapack file
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(filepath), "UTF-8"));
            writer.write(content);
            writer.close();
            System.out.println("Success!\nPack created in " + filepath);

        } catch (Exception ex) {
            System.out.println("An error occurred.");
        }
    }

    private static String getImages(String path) {
        //Check if image directory exists
        File dir = new File(path);
        if(dir.isDirectory()) {
            //Loop files in directory and subdirectories
            String images = getDirectoryImages(dir);
            // Removes the trailing comma left by the last entry; an empty directory yields
            // "\t\"images\": {\n\t}".
            if(!images.isEmpty()) {
                images = images.substring(0, images.length()-1);
            }
            return "\t\"images\": {" + images + "\n\t}";
        } else {
            //There is no image directory
            return null;
        }
    }

    /**
     * Returns one "name" : "base64", entry per image, each ending in a comma, listing this
     * directory's files before anything from its subdirectories. Keys are bare file names, so
     * equal names in different folders give repeated keys.
     */
    private static String getDirectoryImages(File dir) {
        String sFiles = "", sDirs = "";
        try {
            for (File file : dir.listFiles()) {
                if(file.isDirectory()) {
                    sDirs += getDirectoryImages(file);
                } else {
                    //Check if it is image
                    Matcher pictureMatcher = imagePattern.matcher(file.getName());
                    if(pictureMatcher.matches()) {
                        //Read image file to byte array
                        FileInputStream imageInFile = new FileInputStream(file);
                        byte[] imageData = new byte[(int) file.length()];
                        imageInFile.read(imageData);
                        imageInFile.close();

                        //Encode binary to Base64
                        String imageDataString = Base64.getEncoder().encodeToString(imageData);
                        sFiles += "\n\t\t\"" + file.getName() + "\" : \"" + imageDataString + "\",";
                    }
                }
            }
        } catch (IOException e) {
            //Stop here, a pack without this image must not be written
            throw new UncheckedIOException(e);
        }

        return sFiles+sDirs;
    }

    private static BigInteger encryptHashcode(int hash, BigInteger publicKey, BigInteger privateKey) {
        //Encrypt hashcode
        BigInteger hashInt = BigInteger.valueOf(hash & 0x7fffffff);
        // Raises the hash to the private key power modulo the public key value.
        return hashInt.modPow(privateKey, publicKey);
    }

    /**
     * Appends the platform line separator after every line, including the last; returns null if
     * reading fails.
     */
    private static String readFile(File textFile) {
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    textFile), "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append(System.lineSeparator());
            }
            bufferedReader.close();
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only the first line is returned, null when the file is empty or cannot be read.
     */
    private static String readNumber(File textFile) {
        try {
            FileReader fileReader = new FileReader(textFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line = bufferedReader.readLine();
            bufferedReader.close();
            fileReader.close();
            return line;
        } catch (IOException e) {
            return null;
        }
    }

}
