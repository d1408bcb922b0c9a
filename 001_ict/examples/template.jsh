// Template text: {key:a,b} is a USER choice, and {~key:...} follows the choice made for the same key.
import edu.bellalia.ict.nl.kb.template.*;
import edu.bellalia.ict.nl.kb.template.util.TemplateVerifier;
TemplateText t = new TemplateText("I {mood:like,hate} it, I {~mood:do,don't}.");
System.out.println(t.getPermutations());          // [mood:like, mood:hate]
System.out.println(t.applySelection("mood:hate")); // I hate it, I don't.
System.out.println(new TemplateVerifier().verify("No template here")); // true
/exit
