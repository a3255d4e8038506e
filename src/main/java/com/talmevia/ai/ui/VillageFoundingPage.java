/*
 * Shows a village-founding request from an NPC to the player and records a Later, Yes or No
 * answer. The constructor registers the page as the player's open conversation with the founder.
 * build draws the prompt with the site's X and Z and binds three buttons. handleDataEvent turns
 * the clicked button into a decision and checks that the session still holds before passing the
 * decision to VillageGrowthService.answerFoundation. The answered flag makes only the first
 * accepted answer count, and onDismiss releases the conversation.
 */
package com.talmevia.ai.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.ai.NpcConversationService;
import com.talmevia.ai.NpcNames;
import com.talmevia.ai.VillageConstruction;
import com.talmevia.ai.VillageGrowthService;

public final class VillageFoundingPage extends InteractiveCustomUIPage<VillageFoundingPage.Event> {
    /**
     * answered becomes true only after answerFoundation returns true, so later clicks on the same
     * page are ignored; a refused or failed save leaves it false.
     */
    private final Ref<EntityStore> npc; private final VillageConstruction.FoundingRequest request; private boolean answered;
    /**
     * begin and attach run in the constructor, keyed by the founder, so the conversation is
     * registered before build runs; onDismiss later releases the same key and page.
     */
    public VillageFoundingPage(PlayerRef player,Ref<EntityStore> npc,VillageConstruction.FoundingRequest request){super(player,CustomPageLifetime.CanDismiss,Event.CODEC);this.npc=npc;this.request=request;NpcConversationService.begin(player,npc,request.founder());NpcConversationService.attach(player,request.founder(),this);}
    /**
     * Each button id is also the Action value it sends: clicking #Yes sends Action=Yes, which
     * handleDataEvent maps to YES. The X and Z in the text come straight from the request
     * position.
     */
    @Override public void build(Ref<EntityStore>ref,UICommandBuilder commands,UIEventBuilder events,Store<EntityStore>store){commands.append("VillageFounding.ui");commands.set("#Npc.Text",NpcNames.display(request.founder()));commands.set("#Description.Text","Posso fundar uma vila perto de X "+request.position().x()+", Z "+request.position().z()+"? Vou preparar moradia para dois, trazer um companheiro e construir a praça antes de expandir.\n\nDepois: volto a pedir após um dia do jogo.\nSim: autoriza a construção.\nNão: impede novas fundações num raio de 150 blocos deste local, para todos os moradores.");for(String action:new String[]{"Later","Yes","No"})events.addEventBinding(CustomUIEventBindingType.Activating,"#"+action,EventData.of("Action",action));}
    /**
     * A null action becomes the empty string, so the switch falls to default and yields null. That
     * null is dropped, as are repeat answers and sessions that fail sessionValid. When
     * answerFoundation returns false or throws, the page closes without setting answered, and a
     * thrown failure is also logged to standard error.
     */
    @Override public void handleDataEvent(Ref<EntityStore>ref,Store<EntityStore>store,Event data){VillageConstruction.FoundingDecision decision=switch(data.action==null?"":data.action){case "Later"->VillageConstruction.FoundingDecision.LATER;case "Yes"->VillageConstruction.FoundingDecision.YES;case "No"->VillageConstruction.FoundingDecision.NO;default->null;};if(answered||decision==null||!sessionValid(ref,store))return;try{if(!VillageGrowthService.answerFoundation(store,npc,request,decision)){playerRef.sendMessage(Message.raw("O pedido mudou ou o local já pertence a uma vila. Nenhuma nova fundação foi autorizada."));close();return;}answered=true;playerRef.sendMessage(Message.raw(switch(decision){case YES->"Fundação autorizada. O morador pode começar durante o dia.";case NO->"Novas fundações bloqueadas num raio de 150 blocos deste local.";default->"O morador voltará a pedir após um dia do jogo.";}));close();}catch(Exception failure){playerRef.sendMessage(Message.raw("Não foi possível salvar a decisão. A fundação permanece pausada."));close();System.err.println("[InfinityQuest] Falha ao registrar autorização da vila: "+failure);}}
    // The player must be alive, still have this page open and stand within 5 blocks of the NPC.
    private boolean sessionValid(Ref<EntityStore>ref,Store<EntityStore>store){if(ref==null||!ref.isValid()||!ref.equals(playerRef.getReference())||!npc.isValid()||npc.getStore()!=store||store.getComponent(ref,DeathComponent.getComponentType())!=null)return false;Player player=store.getComponent(ref,Player.getComponentType());TransformComponent playerTransform=store.getComponent(ref,TransformComponent.getComponentType());TransformComponent npcTransform=store.getComponent(npc,TransformComponent.getComponentType());return player!=null&&player.getPageManager().getCustomPage()==this&&playerTransform!=null&&npcTransform!=null&&playerTransform.getPosition().distanceSquared(npcTransform.getPosition())<=25D;}
    /**
     * Releases the founder conversation that the constructor registered, passing this page along
     * with the founder key.
     */
    @Override public void onDismiss(Ref<EntityStore>ref,Store<EntityStore>store){NpcConversationService.closed(playerRef,request.founder(),this);}
    /**
     * Decodes the client's event data by reading the Action key into action; when the key is
     * absent, action stays null, which handleDataEvent treats as an unknown action.
     */
    public static final class Event{public String action;public static final BuilderCodec<Event>CODEC=BuilderCodec.builder(Event.class,Event::new).append(new KeyedCodec<>("Action",Codec.STRING),(event,value)->event.action=value,event->event.action).add().build();}
}
