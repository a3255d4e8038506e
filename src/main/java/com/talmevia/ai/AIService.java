/*
 * Runs local AI generation on one bounded worker thread, with a time limit for each request.
 * initialize replaces any previous executor and LocalAiRuntime, and shutdown tears them down; both
 * are synchronized on the class. pedirPlanoParaIA reads both volatile fields, submits the lore
 * context plus the player prompt and schema, and waits up to the budget. It returns null on
 * timeout or failure, or before initialize has run.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AIService {
    private static volatile LocalAiRuntime runtime;
    private static volatile ExecutorService inference;
    private static final Gson gson = new Gson();

    public static synchronized void initialize(Path pluginData) {
        if (runtime != null) runtime.close();
        if (inference != null) inference.shutdownNow();
        // One thread and a SynchronousQueue give no backlog: a submit while the worker is busy
        // throws RejectedExecutionException, which the generic catch turns into null.
        inference = new ThreadPoolExecutor(
                1, 1, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(),
                task -> {
                    Thread worker = new Thread(task, "InfinityQuest-bounded-inference");
                    // As a daemon, the worker does not keep the JVM alive.
                    worker.setDaemon(true);
                    return worker;
                });
        runtime = new LocalAiRuntime(pluginData);
    }

    public static synchronized void shutdown() {
        if (inference != null) inference.shutdownNow();
        if (runtime != null) runtime.close();
        // With runtime cleared, later requests stop at the null check and return null.
        runtime = null;
    }

    public static JsonObject pedirPlanoParaIA(String promptDoJogador, JsonObject schema, long budgetMillis) {
        // A zero or negative budget returns null without submitting anything.
        if (budgetMillis <= 0) return null;
        Future<JsonObject> pending = null;
        try {
            // A cópia local evita race condition com shutdown/reload.
            LocalAiRuntime local = runtime;
            ExecutorService executor = inference;
            if (local == null || executor == null) return null;
            pending = executor.submit(() -> local.generate(HYTALE_LORE_CONTEXT + "\n" + promptDoJogador, schema));
            // A timeout or a failure inside generate surfaces here as an exception and ends in
            // null.
            return pending.get(budgetMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that get cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception failure) {
            System.err.println("[InfinityQuest] Falha na IA local: " + failure.getMessage());
            return null;
        } finally {
            // Cancels with interruption after a timeout or error, so the only worker is freed for
            // later requests.
            if (pending != null && !pending.isDone()) pending.cancel(true);
        }
    }

    /**
     * Prepended to every prompt, followed by a newline.
     */
    public static final String HYTALE_LORE_CONTEXT = 
        "Você conduz histórias épicas persistentes de personagens de fantasia, em português do Brasil.\n" +
        "O NPC pede ajuda AO JOGADOR. Não confunda quem pede com quem realiza a tarefa.\n" +
        "Escreva uma motivação concreta: uma necessidade, preocupação ou esperança do NPC.\n" +
        "Título e descrição são texto para o jogador: não copie instruções, códigos ou nomes dos campos.\n" +
        "A história acontece no mundo Orbis e é paralela à história oficial do jogo.\n" +
        "Preserve fatos oficiais. Crie conflitos autorais com escala crescente e decisões do jogador.\n" +
        "Não invente ações adicionais: narre somente a opção escolhida no catálogo.\n" +
        "Para caça de animais, use animais comuns como coelhos e javalis. Não use povos, monstros ou aliados como animais.\n" +
        "Cada missão contribui para o conflito maior. Varie entre recursos, criaturas, defesa e trama social conforme o catálogo.\n" +
        "Use personagens locais identificados nas opções. Alianças, versões conflitantes e interesses devem ter continuidade.\n" +
        "Só eventos confirmados comprovam ações do jogador. Consequências previstas não são acontecimentos já realizados.\n";
}
