package com.talmevia.ai;

import java.util.List;
import java.util.Random;

/**
 * Gerenciador de recompensas baseadas em camadas de reputação.
 */
public class RewardManager {

    private static final Random random = new Random();

    // ============= TABELAS DE RECOMPENSAS POR CAMADA =============

    // Camada Comum (até 20 de Reputação)
    private static final List<String> POOL_COMUM = List.of(
            "item_pao_fresco",
            "item_isca_simples",
            "item_agua_garrafa",
            "item_graveto_reforcado"
    );

    // Camada Incomum (21 a 50 de Reputação)
    private static final List<String> POOL_INCOMUM = List.of(
            "item_porcao_cura_leve",
            "item_anzol_ferro",
            "item_bandagem",
            "item_peixe_defumado"
    );

    // Camada Rara (51 a 90 de Reputação)
    private static final List<String> POOL_RARO = List.of(
            "item_pocao_resistencia_agua",
            "item_anzol_ouro",
            "item_refeicao_nutritiva",
            "item_pergaminho_localizacao"
    );

    // Camada Épica (acima de 90 de Reputação)
    private static final List<String> POOL_EPICO = List.of(
            "item_elixir_mestre_pesca",
            "item_anzol_mitico",
            "item_essencia_vitalidade",
            "item_amuleto_comunitario"
    );

    // ============= ITENS REAIS =============

    // Item IDs granted as real inventory rewards.
    private static final String REAL_ITEM_ID_COMUM = "Bread";
    private static final String REAL_ITEM_ID_INCOMUM = "Torch";
    private static final String REAL_ITEM_ID_RARO = "Arrow";
    private static final String REAL_ITEM_ID_EPICO = "Stone";

    /**
     * Sorteia uma recompensa da camada correspondente à reputação.
     */
    public static String sortearRecompensaPorCamada(int reputacaoAtual) {
        List<String> poolSelecionada;

        if (reputacaoAtual <= 20) {
            poolSelecionada = POOL_COMUM;
        } else if (reputacaoAtual <= 50) {
            poolSelecionada = POOL_INCOMUM;
        } else if (reputacaoAtual <= 90) {
            poolSelecionada = POOL_RARO;
        } else {
            poolSelecionada = POOL_EPICO;
        }

        int index = random.nextInt(poolSelecionada.size());
        return poolSelecionada.get(index);
    }

    public record RealReward(String itemId, int quantity) {}

    /**
     * Retorna a recompensa real de inventário baseada na camada de reputação.
     */
    public static RealReward sortearItemRealPorCamada(int reputacaoAtual) {
        if (reputacaoAtual <= 20) {
            return new RealReward(REAL_ITEM_ID_COMUM, 2); // 2 pães
        } else if (reputacaoAtual <= 50) {
            return new RealReward(REAL_ITEM_ID_INCOMUM, 4); // 4 tochas
        } else if (reputacaoAtual <= 90) {
            return new RealReward(REAL_ITEM_ID_RARO, 8); // 8 flechas
        } else {
            return new RealReward(REAL_ITEM_ID_EPICO, 16); // 16 blocos de pedra
        }
    }
}
