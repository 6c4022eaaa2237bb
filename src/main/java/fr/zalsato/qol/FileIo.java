package fr.zalsato.qol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Écritures sûres des fichiers du mod : un crash ou une coupure pendant l'écriture laisse l'ancien fichier intact. */
public final class FileIo {
    private FileIo() {
    }

    /** Écrit le texte en UTF-8 dans un fichier temporaire voisin, puis le déplace sur la cible (crée le dossier parent). */
    public static void writeString(Path target, String text) throws IOException {
        // toAbsolutePath gives even a bare file name a parent (the working directory).
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temporary file sits in the target's own directory, so the move stays on one file
        // system and can be atomic.
        Path tmp = Files.createTempFile(parent, target.getFileName().toString(), ".tmp");
        try {
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            moveOver(tmp, target);
        } finally {
            // Removes the temporary file if the write or the move failed; after a successful move
            // this does nothing.
            Files.deleteIfExists(tmp);
        }
    }

    /** Copie source sur cible (remplace la cible) ; ne fait rien si la source n'existe pas. */
    public static void copyFile(Path source, Path target) throws IOException {
        if (!Files.exists(source)) return;
        Path parent = target.toAbsolutePath().getParent();
        // Unlike writeString, this does not create the parent directory, so it must already exist.
        Path tmp = Files.createTempFile(parent, target.getFileName().toString(), ".tmp");
        try {
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            moveOver(tmp, target);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Copie un fichier illisible en NOM.bak avant que les valeurs par défaut ne le remplacent. */
    public static void keepBackup(Path file) {
        try {
            // For example, zalsato_chat.json is copied to zalsato_chat.json.bak, replacing any
            // earlier backup.
            copyFile(file, file.resolveSibling(file.getFileName() + ".bak"));
        } catch (IOException e) {
            System.err.println("[ZalsatoQoL] Copie de " + file.getFileName() + " impossible : " + e);
        }
    }

    private static void moveOver(Path tmp, Path target) throws IOException {
        try {
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Where the file system refuses an atomic move, the target is still replaced, but not
            // in one step.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
