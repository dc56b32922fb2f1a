/**
 * Types one letter per argument on a keypad: each argument's keys are pressed about 300 ms apart,
 * and a pause of 1.2 s starts the next letter.
 *
 * Usage: java -cp target/classes examples/MultiTapExample.java KEYPAD_ID KEYS...
 */
public final class MultiTapExample {
    public static void main(String[] args) throws InterruptedException {
        // args[0] must parse as a byte keypad id, or the program throws before any key is typed.
        MultiTapDecoder decoder = new MultiTapDecoder(Byte.parseByte(args[0]));

        for(int arg = 1; arg < args.length; ++arg) {
            for(char key : args[arg].toCharArray()) {
                decoder.pressKey(key);
                decoder.releaseKey(key);
                Thread.sleep(300);
            }
            // Only the letter after the argument's last key is printed, so each argument yields
            // one character.
            System.out.print(decoder.decodeChar());
            Thread.sleep(1200);
        }
        System.out.println();
    }
}
