package com.talmevia.ai;

public class WorldTimeManager {
    /**
     * Held only in memory and starting at day 1, so it resets when the process restarts.
     */
    private static int diaAtualInGame = 1;

    public static void passarDias(int quantidadeDeDias) {
        diaAtualInGame += quantidadeDeDias;
        System.out.println("\n⏳ [Tempo de Mundo] O tempo passou... Agora estamos no Dia " + diaAtualInGame + " do servidor Hytale.");

        // Rotina de limpeza do servidor quando o avanço alcança ou passa um dia múltiplo de 7
        if (diaAtualInGame / 7 > (diaAtualInGame - quantidadeDeDias) / 7) {
            System.out.println("🧹 [Manutenção do Servidor] Executando rotina de limpeza de arcos e estados expirados...");
            com.talmevia.ai.DatabaseManager.limparMissoesExpiradas();
        }
    }

    public static int getDiaAtual() {
        return diaAtualInGame;
    }
}
