package app.cache;

import com.badlogic.gdx.utils.TimeUtils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Version;
import com.badlogic.gdx.Application;

import com.badlogic.gdx.files.FileHandle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Handler global de erros.
 *
 * - Se acontecer uma exception/erro não tratado em qualquer thread, gera um relatório, registra em log e em arquivo.
 * - Mostra uma tela de crash (ou, como fallback, um dialog com o stacktrace) e encerra o app.
 *
 * Apenas o primeiro crash é tratado; os seguintes só imprimem o stacktrace e encerram.
 */
public final class CrashHandler {

    /**
     * The first thread to flip this runs the full report. Every later crash, including one raised
     * while showing the crash screen, only prints and exits.
     */
    private static final AtomicBoolean crashing = new AtomicBoolean(false);

    /** Thread que roda o loop do app (a que chamou install). */
    private static volatile Thread appThread;
    /** Fica true quando um erro escapou da thread do app, o que já encerrou o loop. */
    private static volatile boolean appLoopEnded;

    /**
     * Instala o handler global de exceções não tratadas.
     */
    public static void install(GameApp game) {
        // install must run on the thread that later runs the app loop; that thread is compared
        // against the crashing thread.
        appThread = Thread.currentThread();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaughtException(game, thread, error));
    }

    private static void uncaughtException(GameApp game, Thread thread, Throwable error) {
        // Um erro que escapa da thread do app já encerrou o loop; nada postado nela roda mais.
        if (thread == appThread) appLoopEnded = true;
        handleCrash(game, thread, error);
    }

    public static void handleCrash(GameApp game, Thread thread, Throwable error) {
        if (!crashing.compareAndSet(false, true)) {
            // Já está encerrando; evita loop de crashes.
            printStackTrace(error);
            exitApp();
            return;
        }

        String details = buildCrashReport(thread, error);

        // Sempre logar se tiver logger.
        logCrash(details, error);
        // Sempre tentar gravar um arquivo local.
        // Ex.: crashes/crash_<timestamp>_*.log
        writeCrashFile(details);

        // Agenda a tela de crash na thread do app, se existir e o loop ainda rodar.
        try {
            Application app = Gdx.app;
            if (app != null && !appLoopEnded) {
                // Returns without exiting: the app keeps running so the posted crash screen can be
                // shown. That screen becomes responsible for ending the app.
                app.postRunnable(() -> showCrashScreen(game, details));
                return;
            }
        } catch (Throwable ignored) {
            // Não dá mais; cai no fallback abaixo.
        }

        // Fallback: pelo menos mostra um dialog antes de morrer.
        showFallbackDialog(details);
        // Reached when the loop is gone or posting failed, since a posted runnable would never
        // run.
        exitApp();
    }

    private static String buildCrashReport(Thread thread, Throwable error) {
        StringWriter sw = new StringWriter(8 * 1024);
        PrintWriter pw = new PrintWriter(sw);

        pw.println("=== JTME CRASH REPORT ===");
        pw.println("Time: " + new Date());
        pw.println("Thread: " + (thread == null ? "?" : thread.getName()));

        // Each line has its own try so one failing lookup does not lose the rest of the report.
        try { pw.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")"); } catch (Throwable ignored) {}
        try { pw.println("Java: " + System.getProperty("java.version")); } catch (Throwable ignored) {}
        try { pw.println("LibGDX: " + Version.VERSION); } catch (Throwable ignored) {}

        pw.println();
        try { error.printStackTrace(pw); } catch (Throwable ignored) {}

        pw.flush();
        return sw.toString();
    }

    private static void writeCrashFile(String details) {
        try {
            if (Gdx.files == null) return;

            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The nanoTime suffix keeps two crashes in the same second from overwriting each
            // other's file.
            String fileName = "crash_" + stamp + "_" + TimeUtils.nanoTime() + ".log";
            // Relative to the local storage root, e.g.
            // crashes/crash_<yyyyMMdd_HHmmss>_<nanos>.log.
            FileHandle out = Gdx.files.local("crashes").child(fileName);
            out.writeString(details, false, "UTF-8");
        } catch (Throwable ignored) {
            // Best-effort only.
        }
    }

    private static void showFallbackDialog(String details) {
        try {
            // Mostra o dialog na thread do Swing e espera ele ser fechado antes de encerrar.
            if (SwingUtilities.isEventDispatchThread()) showErrorDialog(details);
            else SwingUtilities.invokeAndWait(() -> showErrorDialog(details));
        } catch (Throwable ignored) {
        }
    }


    private static void showCrashScreen(GameApp game, String details) {
        try {
            // Mostra a tela de crash dentro da engine.
            game.setScreen(new CrashScreen(game, details));
        } catch (Throwable t) {
            // Se até isso falhar, não temos mais UI confiável.
            printStackTrace(t);
            showFallbackDialog(details);
            exitApp();
        }
    }

    private static void showErrorDialog(String details) {
        try {
            // Fallback quando não há Screen. Mantemos simples.
            JTextArea area = new JTextArea(details, 25, 90);
            area.setEditable(false);
            JScrollPane scroll = new JScrollPane(area);
            JOptionPane.showMessageDialog(null, scroll, "JTME - Erro", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
            // Mesmo que o dialog falhe, não queremos explodir mais ainda.
        }
    }

    private static void exitApp() {
        // Encerra o app pela plataforma, se existir.
        try {
            Application app = Gdx.app;
            if (app != null) {
                app.exit();
            }
        } catch (Throwable ignored) {
        }

        // Fecha o processo.
        try {
            // Runs even after app.exit so the process ends with status 1 whatever the platform
            // exit does.
            System.exit(1);
        } catch (Throwable ignored) {
        }
    }

    private static void logCrash(String details, Throwable error) {
        try {
            Application app = Gdx.app;
            if (app != null) {
                app.error("CrashReporter", details, error);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void printStackTrace(Throwable error) {
        try {
            error.printStackTrace();
        } catch (Throwable ignored) {
        }
    }
}
