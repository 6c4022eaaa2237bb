package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void hubOpensOnItsModulesPage() throws Exception {
        String out = Client.run("connect roccaval.example", "/qol", "screen", "quit");
        assertTrue(out.contains("QoLScreen"), out);
        assertTrue(out.contains("Modules"), out);
    }
}
